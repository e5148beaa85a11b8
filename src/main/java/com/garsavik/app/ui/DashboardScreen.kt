/*
 * Loads a Dashboard through the view model and renders it as a filter bar, an optional voice
 * assistant card, and then a loading spinner, an error box or the dashboard itself. The load
 * restarts whenever the selected branches, the period or a local retry counter changes. The result
 * is kept as a Load state inside the composition. Users with the "Partner" role get
 * PartnerDashboard. Everyone else gets DashboardContent: a scrolling column of alerts, KPI tiles,
 * a chart, branch rows, share breakdowns and recent entries, whose entries call back through
 * onOpenDaily.
 */
package com.garsavik.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsavik.app.data.Dashboard
import com.garsavik.app.data.Me

@Composable
fun DashboardScreen(
    vm: AppViewModel,
    me: Me,
    modifier: Modifier,
    onOpenDaily: (Int) -> Unit,
    onOpenReport: (String, String) -> Unit,
) {
    // Held with remember, so the state survives recomposition but is rebuilt from Loading when the
    // screen leaves the composition.
    var state by remember { mutableStateOf<Load<Dashboard>>(Load.Loading) }
    // This counter is only read as a LaunchedEffect key, so bumping it re-runs the load even when
    // the filters are unchanged.
    var reload by remember { mutableIntStateOf(0) }

    // A change to any key cancels the running coroutine before starting a new one, so a slow
    // earlier load cannot overwrite the result for newer filters.
    LaunchedEffect(vm.branchIds, vm.period, reload) {
        // Resetting to Loading first keeps the previous dashboard from showing under the new
        // filters while the fetch runs.
        state = Load.Loading
        state = vm.load { loadDashboard(it, vm) }
    }

    Column(modifier.fillMaxSize()) {
        FilterBar(vm, me.reportBranches())

        // The role strings are matched exactly, so any other role, or a different casing, hides
        // the voice assistant card.
        if (me.role == "Owner" || me.role == "Partner") {
            VoiceAssistantCard(vm, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        }

        when (val s = state) {
            // The ErrorBox retry action increments reload, which restarts the effect above.
            Load.Loading -> LoadingBox()
            is Load.Err -> ErrorBox(s.message) { reload++ }
            is Load.Ok -> {
                // Partners see PartnerDashboard with the period label and report callback; every
                // other role sees the general content, whose recent entries open the daily view.
                if (me.role == "Partner") {
                    PartnerDashboard(s.data, me, vm.period.label, onOpenReport)
                } else {
                    DashboardContent(s.data, onOpenDaily)
                }
            }
        }
    }
}

@Composable
private fun DashboardContent(d: Dashboard, onOpenDaily: (Int) -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        d.foodCostLatest?.let { alert ->
            val alertColor = toneColor(alert.tone).takeIf { it != Color.Unspecified } ?: Muted
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(alertColor.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                    .padding(12.dp)
            ) {
                Text(
                    "Food cost ${Fmt.date(alert.date)}: ${Fmt.pct(alert.percent)}",
                    color = alertColor,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "${alert.label} · previous days ${Fmt.pct(alert.baseline)} · target ${Fmt.pct(alert.target)}",
                    fontSize = 13.sp,
                )
            }
        }

        // Readiness nudges
        if (d.daysMissing > 0 || d.drafts > 0) {
            Text(
                listOfNotNull(
                    if (d.daysMissing > 0) "${d.daysMissing} branch-day(s) not entered" else null,
                    if (d.drafts > 0) "${d.drafts} day(s) in draft" else null,
                ).joinToString(" · "),
                modifier = Modifier.fillMaxWidth()
                    .background(Warn.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
                    .padding(10.dp),
                color = Warn,
                fontSize = 13.sp,
            )
        }

        // A loss shows as a full-width Kpi with the "bad" tone. Zero or positive profit uses the
        // hero card instead.
        val negativeProfit = d.netProfit < 0
        if (negativeProfit) {
            Kpi(
                label = "Net profit",
                value = Fmt.money(d.netProfit),
                modifier = Modifier.fillMaxWidth(),
                sub = "Gross ${Fmt.money(d.grossProfit)}",
                tone = "bad",
            )
        } else {
            KpiHero(
                label = "Net profit",
                value = Fmt.money(d.netProfit),
                sub = "Gross ${Fmt.money(d.grossProfit)}",
            )
        }

        // Tiles are stored as lambdas that take a Modifier, so KpiGrid can choose each tile's size
        // and placement. The list order is the display order, and there are 9 tiles, or 10 when
        // myShare is present.
        val tiles = buildList<(@Composable (Modifier) -> Unit)> {
            add { m -> Kpi("Total sales", Fmt.money(d.totalSales), m, sub = "Cash ${Fmt.money(d.cashSales)} · Card ${Fmt.money(d.cardSales)} · Online ${Fmt.money(d.onlineSales)}") }
            add { m -> Kpi("Gross profit", Fmt.money(d.grossProfit), m, sub = "Sales − purchases paid") }
            if (d.myShare != null) {
                add { m ->
                    Kpi(
                        "Your share",
                        Fmt.money(d.myShare),
                        m,
                        sub = "Selected branches & period",
                        tone = if (d.myShare < 0) "bad" else "good",
                    )
                }
            }
            add { m -> Kpi("Cash in hand", Fmt.money(d.cashInHand), m, sub = "Bank (book) ${Fmt.money(d.bankBalance)}") }
            // A missing food cost percent counts as 0.0 and therefore shows "good". For example,
            // 34.0 against a 32.0 target is "bad", while a value equal to the target stays "good".
            add {
                m -> Kpi(
                    "Food cost",
                    Fmt.pct(d.foodCostPercent),
                    m,
                    sub = "Target ${Fmt.pct(d.foodCostTarget)}",
                    tone = if ((d.foodCostPercent ?: 0.0) > d.foodCostTarget) "bad" else "good",
                )
            }
            add { m -> Kpi("Purchases paid", Fmt.money(d.purchasesPaid), m, sub = "Credit (memo) ${Fmt.money(d.creditPurchases)}") }
            add { m -> Kpi("Expenses", Fmt.money(d.expenses), m, sub = "Other operating expenses") }
            add { m -> Kpi("Salaries", Fmt.money(d.salaries), m, sub = "Salaries & advances paid") }
            add { m -> Kpi("Commission", Fmt.money(d.commission), m, sub = "Card + online platforms") }
            // Only a positive outstanding amount gets the "warn" tone; zero or less passes null,
            // leaving the tile's default tone.
            add {
                m -> Kpi(
                    "Supplier credit due",
                    Fmt.money(d.creditOutstanding),
                    m,
                    sub = "Not in profit until paid",
                    tone = if (d.creditOutstanding > 0) "warn" else null,
                )
            }
        }
        KpiGrid(tiles)

        SectionCard("Sales and net profit") { TrendChart(d.trend) }

        // Branch comparison
        SectionCard("Branches") {
            // A divider goes between rows but not after the last one: with 3 branches, dividers
            // follow indexes 0 and 1 only.
            d.branches.forEachIndexed { i, b ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(b.name, fontWeight = FontWeight.SemiBold)
                        Text(
                            "Today: ${b.todayStatus} · last ${Fmt.date(b.lastEntry)}",
                            color = Muted, fontSize = 12.sp,
                        )
                        Text(
                            "Cash ${Fmt.money(b.cashInHand)} · Bank ${Fmt.money(b.bankBalance)}",
                            color = Muted, fontSize = 12.sp,
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("Sales ${Fmt.money(b.sales)}", fontSize = 13.sp)
                        Text(
                            "Net ${Fmt.money(b.netProfit)}",
                            color = if (b.netProfit < 0) Bad else Good,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        )
                        // The food cost colour comes from the per-branch tone in the data, not
                        // from a comparison made here.
                        Text(
                            "FC ${Fmt.pct(b.foodCostPercent)}",
                            color = toneColor(b.foodCostTone), fontSize = 12.sp,
                        )
                    }
                }
                if (i < d.branches.size - 1) HorizontalDivider()
            }
        }

        // My share by branch
        if (d.myShares.isNotEmpty()) {
            // When myShares has entries it replaces the partner table, because the partner section
            // is reached only through the else branch below.
            SectionCard("Your share by branch") {
                d.myShares.forEachIndexed { i, s ->
                    LineItem(
                        label = s.branch,
                        value = Fmt.money(s.profitShare),
                        sub = "Your share ${Fmt.pct(s.sharePercent)} of net ${Fmt.money(s.branchNetProfit)} · drawings ${Fmt.money(s.drawings)} · balance ${Fmt.money(s.balance)}",
                        color = if (s.profitShare < 0) Bad else Good,
                    )
                    if (i < d.myShares.size - 1) HorizontalDivider()
                }
                // A total row appears only with two or more branches. For example, shares of 1200
                // and -300 sum to 900, and balances are summed the same way.
                if (d.myShares.size > 1) {
                    HorizontalDivider()
                    LineItem(
                        label = "Total",
                        value = Fmt.money(d.myShares.sumOf { it.profitShare }),
                        sub = "Balance ${Fmt.money(d.myShares.sumOf { it.balance })}",
                        bold = true,
                    )
                }
            }
        }
        // Partner profit share
        else if (d.partners.isNotEmpty()) {
            // Reached only when myShares is empty. The current user's row is marked "(you)" and
            // bolded, and negative shares are coloured Bad.
            SectionCard("Partner profit share") {
                d.partners.forEach { p ->
                    LineItem(
                        label = p.name + if (p.isMe) " (you)" else "",
                        value = Fmt.money(p.share),
                        sub = "${p.branches} · drawings ${Fmt.money(p.drawings)}",
                        bold = p.isMe,
                        color = if (p.share < 0) Bad else Color.Unspecified,
                    )
                }
            }
        }

        // Recent activity
        SectionCard("Recent activity") {
            // With no entries, only this message shows, since the loop below then draws nothing.
            if (d.recent.isEmpty()) Text("No entries yet.", color = Muted)
            // Each row opens the daily entry by its id. A missing author is shown as "-".
            d.recent.forEach { s ->
                LineItem(
                    label = "${s.branch} · ${Fmt.date(s.date)}",
                    value = Fmt.money(s.totalSales),
                    sub = "${s.status} by ${s.by ?: "-"} · net ${Fmt.money(s.netProfit)}",
                    onClick = { onOpenDaily(s.id) },
                )
            }
        }

        // The footer names the single currency that all the Fmt.money amounts above are shown in.
        Text(
            "Amounts in ${d.currency}",
            color = Muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 12.dp),
        )
    }
}
