/*
 * Compose screens that list daily sheets for the shared branch and period filter and show one
 * sheet in detail. Each screen holds a Load state, filled by a LaunchedEffect keyed on its inputs
 * plus a reload counter that the ErrorBox retry bumps, so a retry reruns the same request. The
 * list passes a tapped card's id to onOpen. The detail screen decides whether the sheet may be
 * edited and hands onEdit the branch id and the date's first ten characters.
 */
package com.garsavik.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsavik.app.data.DailyDetail
import com.garsavik.app.data.DailyList
import com.garsavik.app.data.DailySummary
import com.garsavik.app.data.Me

@Composable
fun DailyListScreen(vm: AppViewModel, me: Me, modifier: Modifier,
                    onOpen: (Int) -> Unit) {
    // Starts as Loading so the first composition shows the spinner before any request finishes.
    var state by remember { mutableStateOf<Load<DailyList>>(Load.Loading) }
    // Used only as an effect key: incrementing it restarts the LaunchedEffect below and repeats
    // the load with unchanged filters.
    var reload by remember { mutableIntStateOf(0) }
    // A change to the selected branches, the period or the retry counter cancels the running load
    // and starts a new one.
    LaunchedEffect(vm.branchIds, vm.period, reload) {
        // Reset first so the spinner replaces the previous result while the new request runs.
        state = Load.Loading
        state = vm.load { it.daily(vm.queryBranches, vm.period.queryPreset, vm.period.queryFrom, vm.period.queryTo) }
    }
    Column(modifier.fillMaxSize()) {
        FilterBar(vm, me.branches)
        when (val s = state) {
            Load.Loading -> LoadingBox()
            is Load.Err -> ErrorBox(s.message) { reload++ }
            is Load.Ok -> {
                val d = s.data
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The warning row is added only when the response lists days with no sheet.
                    if (d.missing.isNotEmpty()) item {
                        Column(Modifier.fillMaxWidth()
                            .background(Warn.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                            .padding(10.dp)) {
                            Text("${d.missing.size} day(s) not entered", color = Warn,
                                fontWeight = FontWeight.SemiBold)
                            // Shows at most 12 missing days, each as branch plus the last five
                            // characters of its date; with 15 missing, 12 are joined by " · " and
                            // " …" is appended.
                            Text(d.missing.take(12).joinToString(" · ") {
                                "${it.branch} ${it.date.takeLast(5)}"
                            } + if (d.missing.size > 12) " …" else "", fontSize = 12.sp)
                        }
                    }
                    if (d.items.isEmpty()) {
                        item { emptyDailyItem() }
                    } else {
                        item {
                            // Sales are summed over every listed day.
                            val sum = d.items.sumOf { it.totalSales }
                            // Days whose netProfit is null are skipped, so the net total appears
                            // once at least one day has it and covers only those days.
                            val net = d.items.mapNotNull { it.netProfit }
                            Text("${d.items.size} day(s) · sales ${Fmt.money(sum)}" +
                                (if (net.isNotEmpty()) " · net ${Fmt.money(net.sum())}" else ""),
                                color = Muted, fontSize = 13.sp,
                                modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                    // Keying by sheet id keeps each card's identity tied to its sheet when the
                    // list reloads or reorders.
                    items(d.items, key = { it.id }) { day -> DailyCard(day) { onOpen(day.id) } }
                    // The footer is the last item whether or not there are sheets.
                    item { dailyListFooter() }
                }
            }
        }
    }
}

@Composable
private fun DailyCard(s: DailySummary, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(1.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(Fmt.date(s.date), fontWeight = FontWeight.SemiBold)
                    Text(s.branch, color = Muted, fontSize = 13.sp)
                }
                // Only the exact status "Submitted" gets the "good" tone; any other status is
                // shown as "warn".
                StatusBadge(s.status, if (s.status == "Submitted") "good" else "warn")
            }
            Spacer(Modifier.padding(3.dp))
            Row {
                Mini("Sales", Fmt.money(s.totalSales), Modifier.weight(1f))
                Mini("Purchases", Fmt.money(s.purchasesPaid), Modifier.weight(1f))
                // With a net profit the third column shows it, using Bad when negative and Good
                // otherwise; without one it shows expenses plus salaries instead.
                if (s.netProfit != null)
                    Mini("Net", Fmt.money(s.netProfit), Modifier.weight(1f),
                        if (s.netProfit < 0) Bad else Good)
                else
                    Mini("Expenses", Fmt.money(s.expenses + s.salaries), Modifier.weight(1f))
            }
            Text("Cash ${Fmt.money(s.cashSale)} · Card ${Fmt.money(s.cardSales)} · " +
                "Online ${Fmt.money(s.onlineSales)} · FC ${Fmt.pct(s.foodCostPercent)}",
                color = Muted, fontSize = 12.sp)
        }
    }
}

/**
 * Label-over-value column; with the default Color.Unspecified the value text keeps the inherited
 * text colour.
 */
@Composable
private fun Mini(label: String, value: String, modifier: Modifier,
                 color: Color = Color.Unspecified) {
    Column(modifier) {
        Text(label, color = Muted, fontSize = 11.sp)
        Text(value, color = color, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun DailyDetailScreen(vm: AppViewModel, me: Me, id: Int, modifier: Modifier,
                      onEdit: (branchId: Int, date: String) -> Unit) {
    var state by remember { mutableStateOf<Load<DailyDetail>>(Load.Loading) }
    var reload by remember { mutableIntStateOf(0) }
    // Reloads when a different sheet id is shown or when the retry counter changes.
    LaunchedEffect(id, reload) {
        state = Load.Loading
        state = vm.load { it.dailyDetail(id) }
    }
    when (val s = state) {
        Load.Loading -> LoadingBox()
        is Load.Err -> ErrorBox(s.message) { reload++ }
        is Load.Ok -> {
            val d = s.data
            // A function reference, so the many money values below read as money(x).
            val money = Fmt::money
            Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(d.branch, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(Fmt.date(d.date), color = Muted)
                    }
                    StatusBadge(d.status, if (d.status == "Submitted") "good" else "warn")
                }

                // Editable by users who can enter this branch; once submitted, only by owners
                val canEdit = me.branches.any { it.id == d.branchId && it.canEnter } &&
                    (d.status != "Submitted" || me.role == "Owner")
                if (canEdit) {
                    // Passes only the first ten characters of the date string, which drops
                    // anything after a date of that length.
                    OutlinedButton(onClick = { onEdit(d.branchId, d.date.take(10)) },
                        modifier = Modifier.fillMaxWidth()) {
                        Text(if (d.status == "Submitted") "Change this day" else "Continue entry")
                    }
                }

                // Each entry is a composable that receives the modifier from KpiGrid; total sale
                // and closing cash are always added and net profit and food cost only when
                // non-null, so the grid gets two to four tiles.
                KpiGrid(buildList<@Composable (Modifier) -> Unit> {
                    add { mod -> Kpi("Total sale", money(d.totalSales), mod, "Cash ${money(d.cashSale)}") }
                    d.netProfit?.let { n ->
                        add { mod ->
                            Kpi("Net profit", money(n), mod, "Gross ${money(d.grossProfit)}",
                                if (n < 0) "bad" else "good")
                        }
                    }
                    d.foodCost?.let { fc ->
                        add { mod ->
                            Kpi("Food cost", Fmt.pct(fc.percent), mod,
                                "${fc.label} · prev ${Fmt.pct(fc.baseline)}", fc.tone)
                        }
                    }
                    add { mod -> Kpi("Closing cash", money(d.closingCash), mod, "Bank (book) ${money(d.closingBank)}") }
                })

                // Line items grouped by section
                d.lines.groupBy { it.section }.forEach { (section, lines) ->
                    SectionCard(section) {
                        // Each row's subtitle joins the detail text, left out when null or blank,
                        // and the mode, left out when null, with " · ".
                        lines.forEach { l ->
                            LineItem(l.title, money(l.amount),
                                listOfNotNull(l.detail?.takeIf { it.isNotBlank() }, l.mode)
                                    .joinToString(" · "),
                                color = toneColor(l.tone))
                        }
                        HorizontalDivider()
                        // The section total is the sum of that section's line amounts; groupBy
                        // keeps sections in the order they first appear in d.lines.
                        LineItem("Total", money(lines.sumOf { it.amount }), bold = true)
                    }
                }

                SectionCard("Cash & bank (${d.currency})") {
                    LineItem("Opening cash", money(d.openingCash))
                    LineItem("+ Cash sale", money(d.cashSale))
                    // Derived rather than read: with opening 500, cash sale 1200 and expected
                    // closing 1400, this shows 300 paid out.
                    LineItem("− Net cash paid out", money(d.openingCash + d.cashSale - d.expectedClosingCash))
                    // The short/excess row appears only in the "EnterCashSale" mode, and a
                    // negative variance is drawn in Bad.
                    if (d.mode == "EnterCashSale")
                        LineItem("Short / excess", money(d.cashVariance),
                            color = if (d.cashVariance < 0) Bad else Color.Unspecified)
                    LineItem("Closing cash", money(d.closingCash), bold = true)
                    LineItem("Commission (card + online)", money(d.commission))
                    LineItem("Partner drawings", money(d.drawings))
                    LineItem("Deposited to bank", money(d.bankDeposits))
                    LineItem("Credit purchases (memo)", money(d.creditPurchases))
                }

                // isNullOrBlank lets the compiler treat d.notes as non-null inside the block.
                if (!d.notes.isNullOrBlank()) {
                    SectionCard("Notes") { Text(d.notes) }
                }
                // Missing creditor names show as "-", and the changed-by part is added only when
                // updatedBy is non-null.
                Text("Entered by ${d.createdBy ?: "-"}" +
                    (d.updatedBy?.let { ", changed by $it" } ?: ""),
                    color = Muted, fontSize = 12.sp)
                // As one more item in the spacedBy column, it adds a final 10.dp gap below the
                // last text.
                Spacer(Modifier.width(1.dp))
            }
        }
    }
}

/** Shown in place of the cards when the period has no sheets. */
@Composable
private fun emptyDailyItem() {
    Text("No sheets in this period.", Modifier.fillMaxWidth().padding(24.dp), color = Muted)
}

/** Room at the end of the list, so the "+ New Sheet" button hides no card. */
@Composable
private fun dailyListFooter() {
    // Padding of 40.dp on every side gives the spacer 80.dp of height.
    Spacer(Modifier.padding(40.dp))
}
