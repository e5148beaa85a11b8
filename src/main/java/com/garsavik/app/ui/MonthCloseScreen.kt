/*
 * Lets a user close or reopen one branch's month: they choose a branch they may enter data for and
 * a month, the screen loads a readiness summary, then shows a checklist, profit and loss figures,
 * and either a reopen button or confirmation boxes that gate a close button. Branch, year, month
 * and a reload counter live in remembered state, and any change to them re-runs the load effect.
 * The load, close and reopen helpers receive the MutableState holders themselves rather than their
 * current values. Both action buttons set busy before launching their helper on the screen's
 * coroutine scope.
 */
package com.garsavik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.app.data.Me
import com.garsavik.app.data.MonthCloseReadiness
import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
fun MonthCloseScreen(vm: AppViewModel, me: Me, modifier: Modifier = Modifier) {
    // Only branches flagged canEnter are offered; the list is rebuilt on every recomposition, but
    // only its first element's id seeds the initial branch.
    val entryBranches = me.branches.filter { it.canEnter }
    // Falls back to 0 when the user may enter no branch; the load effect below then shows an
    // error in place of the checklist.
    val branchIdState = remember { mutableStateOf(entryBranches.firstOrNull()?.id ?: 0) }
    var branchId by branchIdState
    // today is read on each recomposition but only feeds the initial remembered year and month, so
    // the selection does not follow the clock afterwards.
    val today = LocalDate.now()
    val yearState = remember { mutableStateOf(today.year) }
    var year by yearState
    val monthState = remember { mutableStateOf(today.monthValue) }
    var month by monthState
    // A counter whose only job is to be a key of the load effect: incrementing it re-runs the load
    // for the same branch and month.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState

    // Not keyed, so the last result survives branch or month changes until the effect below
    // overwrites it.
    var state by remember { mutableStateOf<Load<MonthCloseReadiness>>(Load.Loading) }
    // Confirmations reset whenever the branch or month changes.
    val bankConfirmedState = remember(branchId, year, month) { mutableStateOf(false) }
    var bankConfirmed by bankConfirmedState
    val partnerConfirmedState = remember(branchId, year, month) { mutableStateOf(false) }
    var partnerConfirmed by partnerConfirmedState
    val onlineConfirmedState = remember(branchId, year, month) { mutableStateOf(false) }
    var onlineConfirmed by onlineConfirmedState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Restarts, cancelling any load still running, whenever branch, year, month or the reload
    // counter changes.
    LaunchedEffect(branchId, year, month, reload) {
        // Returning here skips vm.load, so no request is made for branch id 0.
        if (branchId == 0) {
            state = Load.Err("None of your branches allows data entry, so there is no month to close.")
            return@LaunchedEffect
        }
        // Setting Loading first stops the previous month's figures from staying on screen while
        // the new load runs.
        state = Load.Loading
        // The holders are passed instead of their values, so the helper works from whatever the
        // holders contain when it reads them.
        state = vm.load { loadMonthCloseReadiness(it, branchIdState, yearState, monthState) }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Lock a branch's month once everything is checked. A closed month's days can " +
                "no longer be edited until it is reopened.",
            color = Muted, fontSize = 12.sp,
        )

        SectionCard("Branch & month") {
            // With a single entry branch there is nothing to choose, so the picker is hidden and
            // the initial branch stays fixed.
            if (entryBranches.size > 1) {
                // A null selection keeps the current branch instead of switching to id 0.
                Picker(
                    label = "Branch",
                    data = entryBranches.map { it.id to it.name },
                    selected = branchId,
                    onSelect = { branchId = it ?: branchId },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Steps back one month, wrapping January to December and decrementing the year:
                // month 1 gives month 12 and year minus one.
                OutlinedButton(
                    onClick = {
                        if (month == 1) { month = 12; year -= 1 } else month -= 1
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("‹ Prev") }
                // Day 1 exists in every month, so this LocalDate is always valid; .month is the
                // java.time Month enum, printed by its constant name.
                Text(
                    "${LocalDate.of(year, month, 1).month} $year",
                    modifier = Modifier
                        .weight(1.4f)
                        .padding(top = 10.dp),
                    fontSize = 15.sp,
                )
                // Mirror of Prev: month 12 wraps to 1 and the year increments.
                OutlinedButton(
                    onClick = {
                        if (month == 12) { month = 1; year += 1 } else month += 1
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("Next ›") }
            }
        }

        // Copying state into a local val lets the smart casts to Err and Ok apply.
        when (val load = state) {
            // The retry on the error box increments reload, which re-runs the load effect without
            // changing branch or month.
            Load.Loading -> LoadingBox()
            is Load.Err -> ErrorBox(load.message) { reload++ }
            is Load.Ok -> {
                val data = load.data
                SectionCard("Checklist") {
                    ChecklistRow(
                        label = "Every day submitted",
                        ok = data.daysReady,
                        hint = "${data.daysSubmitted} submitted · ${data.daysDraft} draft · " +
                            "${data.daysMissing} not entered",
                    )
                    // A branch with no channels counts as reconciled: 0 of 0 shows a check, 2 of 3
                    // shows a warning.
                    ChecklistRow(
                        label = "Card/online channels reconciled",
                        ok = data.channelsTotal == 0 || data.channelsReconciled >= data.channelsTotal,
                        hint = "${data.channelsReconciled} / ${data.channelsTotal} channel(s)",
                    )
                    // Needs at least one import as well as zero unmatched lines, so 0 imports with
                    // 0 unmatched still shows a warning.
                    ChecklistRow(
                        label = "Bank statement reconciled",
                        ok = data.bankImports > 0 && data.bankUnmatchedLines == 0,
                        hint = "${data.bankImports} import(s) · ${data.bankUnmatchedLines} unmatched" +
                            " — use the website to reconcile",
                    )
                }

                SectionCard("Profit & loss — ${LocalDate.of(year, month, 1).month} $year") {
                    LineItem("Total sales", Fmt.money(data.totalSales))
                    LineItem("Gross profit", Fmt.money(data.grossProfit))
                    LineItem("Net profit", Fmt.money(data.netProfit), bold = true)
                    LineItem("Closing cash", Fmt.money(data.closingCash))
                    LineItem("Closing bank", Fmt.money(data.closingBank))
                }

                // A non-null closed record decides which card is shown: reopen for a closed month,
                // the close checklist otherwise.
                val closed = data.closed
                if (closed != null) {
                    SectionCard("Closed") {
                        Text(
                            "Closed ${Fmt.date(closed.closedAt)} by ${closed.closedBy ?: "-"}.",
                            fontSize = 13.sp,
                        )
                        // busy disables this button and switches its label until busyState is
                        // changed again; the helper also receives busyState.
                        Button(
                            onClick = {
                                busy = true
                                scope.launch { reopenMonthAndReload(vm, context, branchIdState, yearState, monthState, reloadState, busyState) }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                        ) { Text(if (busy) "Working…" else "Reopen month") }
                    }
                } else {
                    SectionCard("Close this month") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(bankConfirmed, { bankConfirmed = it })
                            Text("I have reconciled the bank statement for this month.", fontSize = 13.sp)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(partnerConfirmed, { partnerConfirmed = it })
                            Text("I have reviewed the partner cash position for this month.", fontSize = 13.sp)
                        }
                        // The channel confirmation is only asked for, and only required below,
                        // when the branch has channels.
                        if (data.channelsTotal > 0) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(onlineConfirmed, { onlineConfirmed = it })
                                Text(
                                    "I have reconciled the card/online channels for this month.",
                                    fontSize = 13.sp,
                                )
                            }
                        }
                        // Only daysReady from the server gates closing; the bank and channel
                        // checklist rows above do not, and the user's checkboxes stand in for
                        // them. For example, with all days submitted, no channels and both boxes
                        // ticked, the button is enabled.
                        val canClose = !busy && data.daysReady && bankConfirmed && partnerConfirmed &&
                            (data.channelsTotal == 0 || onlineConfirmed)
                        Button(
                            onClick = {
                                busy = true
                                scope.launch {
                                    // The confirmation holders go to the helper along with branch,
                                    // month, reload and busy.
                                    closeMonthAndReload(vm, context, branchIdState, yearState, monthState, bankConfirmedState,
                                        partnerConfirmedState, onlineConfirmedState, reloadState, busyState)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = canClose,
                        ) { Text(if (busy) "Working…" else "Close month") }
                        // Explains the disabled button only for missing days; unticked boxes get
                        // no message.
                        if (!data.daysReady) {
                            Text(
                                "Submit every day of the month first.",
                                color = Muted, fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one readiness check as a mark coloured Good or Warn next to a label and a muted hint
 * line.
 */
@Composable
private fun ChecklistRow(label: String, ok: Boolean, hint: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A check mark when the condition holds, an exclamation mark otherwise.
        Text(if (ok) "✓" else "!", modifier = Modifier.padding(end = 8.dp),
            color = if (ok) Good else Warn)
        Column { Text(label, fontSize = 14.sp); Text(hint, color = Muted, fontSize = 12.sp) }
    }
}
