/*
 * Shows a row of two filter chips, one for branches and one for the reporting period, and the
 * popups that edit them. Three local flags decide which popup is open. The branch dialog and the
 * date-range dialog keep their own draft state and write to the view model only when Apply is
 * pressed, through vm.updateBranches or vm.updatePeriod, so Cancel or dismiss leaves the filters
 * unchanged. A preset picked from the period menu is applied at once.
 */
package com.garsavik.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garsavik.app.data.BranchDto
import com.garsavik.app.data.Period
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Branch + period filter chips with compact preset/custom pickers. An empty branch selection
 * means "All branches".
 */
@Composable
fun FilterBar(vm: AppViewModel, branches: List<BranchDto>, modifier: Modifier = Modifier) {
    var showBranches by remember { mutableStateOf(false) }
    var showPeriods by remember { mutableStateOf(false) }
    var showRange by remember { mutableStateOf(false) }

    // Ids in the view model that match no branch in the given list are dropped here, so the label,
    // the chip state and the dialog's starting checks count only branches the caller passed in.
    val selected = vm.branchIds.filter { id -> branches.any { it.id == id } }
    // For example, with three branches, picking none or all three shows "All branches", picking
    // one shows that branch's name, and picking two shows "2 branches".
    val branchLabel = when {
        selected.isEmpty() || selected.size == branches.size -> "All branches"
        // first always finds a match because every id in selected was taken from branches.
        selected.size == 1 -> branches.first { it.id == selected.first() }.name
        else -> "${selected.size} branches"
    }

    Row(
        modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Branch selector
        FilterChip(
            selected = selected.isNotEmpty(),
            onClick = { showBranches = true },
            label = { Text(branchLabel, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            modifier = Modifier.weight(1f),
            leadingIcon = { Icon(Icons.Default.Place, contentDescription = null) },
        )
        // Period selector
        Box(Modifier.weight(1f)) {
            // This chip is always drawn as selected, unlike the branch chip, which is selected
            // only when a subset is stored.
            FilterChip(
                selected = true,
                onClick = { showPeriods = true },
                label = { Text(vm.period.label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) },
            )
            // The menu sits inside the same Box as the chip, so it opens anchored below the period
            // chip.
            DropdownMenu(expanded = showPeriods, onDismissRequest = { showPeriods = false }) {
                // A preset row is bold only when the current period is not custom and its preset
                // equals the row's key. Choosing a row applies Period(key) straight away.
                Period.PRESETS.forEach { (key, label) ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                label,
                                fontWeight = if (!vm.period.isCustom && vm.period.preset == key)
                                    FontWeight.Bold else FontWeight.Normal,
                            )
                        },
                        onClick = { vm.updatePeriod(Period(key)); showPeriods = false },
                    )
                }
                HorizontalDivider()
                // This row does not change the period itself. It closes the menu and opens the
                // date-range dialog, which applies the period on confirm.
                DropdownMenuItem(
                    text = { Text("Custom range…") },
                    onClick = { showPeriods = false; showRange = true },
                )
            }
        }
    }

    if (showBranches) {
        // The draft starts from the trimmed selection when the dialog opens and is discarded on
        // Cancel.
        var picked by remember { mutableStateOf(selected.toSet()) }
        AlertDialog(
            onDismissRequest = { showBranches = false },
            confirmButton = {
                TextButton(onClick = {
                    // Picking every branch is stored as an empty selection ("all").
                    vm.updateBranches(if (picked.size == branches.size) emptySet() else picked)
                    showBranches = false
                }) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = { showBranches = false }) { Text("Cancel") } },
            title = { Text("Branches") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // This row shows as checked only when the draft is empty, and tapping it
                    // clears every individual pick.
                    BranchRow("All branches (consolidated)", picked.isEmpty()) { picked = emptySet() }
                    HorizontalDivider()
                    branches.forEach { b ->
                        BranchRow(b.name + if (b.isActive) "" else " (inactive)", picked.contains(b.id)) {
                            // Each tap adds or removes one id. If the user ticks every branch one
                            // by one, this row stays unchecked, but Apply still stores an empty
                            // set.
                            picked = if (picked.contains(b.id)) picked - b.id else picked + b.id
                        }
                    }
                }
            },
        )
    }

    if (showRange) {
        // A fresh picker state is made each time the dialog opens, with nothing selected, so Apply
        // stays disabled until a start date is chosen.
        val state = rememberDateRangePickerState()
        // On Apply, a missing end date falls back to the start date, so picking only 5 March gives
        // a one-day range from 5 March to 5 March.
        DatePickerDialog(
            onDismissRequest = { showRange = false },
            confirmButton = {
                TextButton(
                    enabled = state.selectedStartDateMillis != null,
                    onClick = {
                        val start = state.selectedStartDateMillis!!.toDate()
                        val end = state.selectedEndDateMillis?.toDate() ?: start
                        vm.updatePeriod(Period(preset = null, from = start, to = end))
                        showRange = false
                    },
                ) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = { showRange = false }) { Text("Cancel") } },
        ) {
            // The fixed height keeps the scrolling calendar from filling the whole dialog.
            DateRangePicker(
                state = state,
                modifier = Modifier.height(480.dp),
                title = { Text("Select range") },
            )
        }
    }
}

/**
 * The picker reports the selected day as UTC midnight in milliseconds. Converting in UTC keeps
 * that same calendar day, while a zone west of UTC would turn it into the previous day.
 */
private fun Long.toDate(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()

@Composable
private fun BranchRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    // Tapping the row and tapping the checkbox both call onToggle, so either one flips the state
    // exactly once.
    Row(
        Modifier.fillMaxWidth().clickable { onToggle() }.padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Text(label)
    }
}
