// Stand-in for the app's backend (stubs/): the dashboard, computed from the sheets in the period.
package stub

import java.time.format.DateTimeFormatter
import java.util.Locale

private val dayLabel = DateTimeFormatter.ofPattern("dd MMM", Locale.US)
private val monthLabel = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)

/** Food cost of the latest day with a sheet; several branches on that day are pooled. */
fun latestFoodCost(figs: List<Fig>): FoodCostDay? {
    val day = figs.maxOfOrNull { it.date } ?: return null
    val on = figs.filter { it.date == day }
    return foodCostDay(
        day.toString(), foodCostPercent(on.sumOf { it.purchasesPaid }, on.sumOf { it.totalSales }),
        on.mapNotNull { it.baseline }.takeIf { it.isNotEmpty() }?.average(), on.map { it.branch.foodCostTarget }.average(),
    )
}

/** By day, or by month once the range is longer than about two months, so the chart stays readable. */
fun trend(figs: List<Fig>, r: Range): List<TrendPoint> {
    val monthly = r.days > 62
    val days = r.pastDays()
    val starts = if (monthly) days.map { it.withDayOfMonth(1) }.distinct() else days
    return starts.map { start ->
        val inBucket = figs.filter { if (monthly) it.date.withDayOfMonth(1) == start else it.date == start }
        val t = Totals(inBucket)
        TrendPoint(start.format(if (monthly) monthLabel else dayLabel), start.toString(), t.sales, t.net, t.foodCost)
    }
}

fun dashboard(c: Call): Dashboard {
    val u = c.user
    val bs = visibleBranches(u, c.ints("branchIds"), reports = true)
    val r = c.range()
    val all = figsOf(bs)
    val figs = all.filter { it.date in r }
    val upTo = all.filter { it.date <= r.to }
    val t = Totals(figs)
    val target = bs.map { it.foodCostTarget }.average()
    val branches = bs.map { b ->
        val bt = Totals(figs.filter { it.branch.id == b.id })
        val last = upTo.lastOrNull { it.branch.id == b.id }
        BranchSummary(
            b.id, b.name, bt.sales, bt.net, bt.foodCost, b.foodCostTarget, foodCostTone(bt.foodCost, b.foodCostTarget).first,
            last?.closingCash ?: 0.0, last?.closingBank ?: 0.0, all.lastOrNull { it.branch.id == b.id }?.date?.toString(),
            Db.sheets[b.id to today()]?.status ?: "Missing",
        )
    }
    val shares = shareLines(bs, figs)
    val partners = shares.groupBy { it.partner }.map { (p, lines) ->
        PartnerShare(p.id, p.name, lines.joinToString(", ") { it.branch.name }, lines.sumOf { it.profitShare },
            lines.sumOf { it.drawings }, p.id == u.partnerId)
    }
    val mine = if (u.role == "Partner") shares.filter { it.partner.id == u.partnerId }.map {
        MyShare(it.branch.id, it.branch.name, it.percent, it.branchNet, it.profitShare, it.drawings, it.capital, it.balance)
    } else emptyList()
    val recent = figs.sortedWith(newestFirst).take(10).map {
        RecentSheet(it.sheet.id, it.branch.id, it.branch.name, it.date.toString(), it.sheet.status, it.totalSales,
            it.netProfit, it.sheet.updatedBy ?: it.sheet.createdBy, it.sheet.updatedAt)
    }
    return Dashboard(
        Db.currency, r.from.toString(), r.to.toString(), bs.map { it.id }, t.sales, t.cash, t.card, t.online,
        t.paid, t.credit, t.expenses, t.salaries, t.commission, t.other, t.variance, t.gross, t.net, t.drawings,
        branches.sumOf { it.cashInHand }, branches.sumOf { it.bankBalance },
        upTo.sumOf { it.creditPurchases - it.creditSettlements }, t.foodCost, target, latestFoodCost(figs),
        if (u.role == "Partner") mine.sumOf { it.profitShare } else null,
        figs.size, missingDays(bs, r).size, figs.count { it.sheet.status == "Draft" },
        branches, trend(figs, r), partners, mine, recent,
    )
}
