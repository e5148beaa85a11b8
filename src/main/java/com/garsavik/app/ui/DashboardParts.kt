package com.garsavik.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.app.data.Dashboard
import com.garsavik.app.data.Me
import com.garsavik.app.data.TrendPoint

/** Sales (brand) and net profit (warn) of each point as two lines; a zero line when profit dips below. */
@Composable
fun TrendChart(points: List<TrendPoint>) {
    if (points.isEmpty()) {
        Text("No data for this period.", color = Muted, fontSize = 13.sp)
        return
    }
    val max = points.maxOf { maxOf(it.sales, it.netProfit) }.coerceAtLeast(1.0)
    val min = points.minOf { minOf(0.0, it.netProfit) }
    Canvas(Modifier.fillMaxWidth().height(140.dp)) {
        val step = if (points.size > 1) size.width / (points.size - 1) else 0f
        fun y(v: Double) = (size.height * (1 - (v - min) / (max - min))).toFloat()
        fun line(value: (TrendPoint) -> Double, color: Color) {
            val path = Path()
            points.forEachIndexed { i, p -> if (i == 0) path.moveTo(0f, y(value(p))) else path.lineTo(i * step, y(value(p))) }
            drawPath(path, color, style = Stroke(width = 3.dp.toPx()))
            points.forEachIndexed { i, p -> drawCircle(color, 3.dp.toPx(), Offset(i * step, y(value(p)))) }
        }
        if (min < 0) drawLine(Muted, Offset(0f, y(0.0)), Offset(size.width, y(0.0)))
        line({ it.sales }, Brand)
        line({ it.netProfit }, Warn)
    }
    // Labels under the chart: at most six, evenly picked, so they never crowd.
    val labelStep = (points.size + 5) / 6
    Row(Modifier.fillMaxWidth()) {
        points.filterIndexed { i, _ -> i % labelStep == 0 }.forEach {
            Text(it.label, Modifier.weight(1f), color = Muted, fontSize = 10.sp, textAlign = TextAlign.Center, maxLines = 1)
        }
    }
    Text("— Sales   — Net profit", color = Muted, fontSize = 11.sp)
}

/** A partner's view: their own share first, then the company figures a partner may see. */
@Composable
fun PartnerDashboard(d: Dashboard, me: Me, periodLabel: String, onOpenReport: (String, String) -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        KpiHero("Your share · $periodLabel", Fmt.money(d.myShare ?: 0.0), "${me.name} · amounts in ${d.currency}")
        if (d.myShares.isNotEmpty()) {
            SectionCard("Your share by branch") {
                d.myShares.forEachIndexed { i, s ->
                    LineItem(
                        s.branch,
                        Fmt.money(s.profitShare),
                        "${Fmt.pct(s.sharePercent)} of net ${Fmt.money(s.branchNetProfit)} · drawings " +
                            "${Fmt.money(s.drawings)} · capital ${Fmt.money(s.capital)} · balance ${Fmt.money(s.balance)}",
                        color = if (s.profitShare < 0) Bad else Good,
                    )
                    if (i < d.myShares.size - 1) HorizontalDivider()
                }
            }
        }
        KpiGrid(
            listOf(
                { m -> Kpi("Total sales", Fmt.money(d.totalSales), m) },
                { m -> Kpi("Net profit", Fmt.money(d.netProfit), m, "Gross ${Fmt.money(d.grossProfit)}", if (d.netProfit < 0) "bad" else "good") },
                { m -> Kpi("Drawings", Fmt.money(d.drawings), m) },
                { m -> Kpi("Food cost", Fmt.pct(d.foodCostPercent), m, "Target ${Fmt.pct(d.foodCostTarget)}") },
            ),
        )
        SectionCard("Sales and net profit") { TrendChart(d.trend) }
        SectionCard("Reports") {
            listOf("partners" to "Partners", "pnl" to "Profit & loss").forEach { (key, title) ->
                OutlinedButton({ onOpenReport(key, title) }, Modifier.fillMaxWidth()) { Text(title) }
            }
        }
    }
}
