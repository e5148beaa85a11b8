// Stand-in for the app's backend (stubs/): the reports, each computed from the sheets in the period.
package stub

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

val reportInfos = listOf(
    ReportInfo("pnl", "Profit & loss", "Sales, costs and net profit by day, month, quarter or year.", true, "trending"),
    ReportInfo("salaries", "Salaries", "What each employee was paid, by payment type.", false, "people"),
    ReportInfo("suppliers", "Suppliers", "Paid, on credit, settled and outstanding per supplier.", false, "truck"),
    ReportInfo("expenses", "Expenses", "Operating expenses by category.", false, "receipt"),
    ReportInfo("cashbank", "Cash & bank", "Opening, money in, money out and closing per account.", false, "bank"),
    ReportInfo("partners", "Partners", "Each partner's profit share, drawings, capital and balance.", false, "handshake"),
)

private val entityTitles = mapOf(
    "salaries" to "Employee", "suppliers" to "Supplier", "expenses" to "Expense category",
    "cashbank" to "Money account", "partners" to "Partner",
)

fun money(v: Double): String = "%,.2f".format(Locale.US, v)
fun pct(v: Double?): String = v?.let { "%.2f%%".format(Locale.US, it) } ?: "–"

fun reportList(c: Call): List<ReportInfo> {
    visibleBranches(c.user, emptyList(), reports = true)
    return reportInfos
}

fun reportOptions(c: Call, key: String): List<ReportEntityOption> {
    if (reportInfos.none { it.key == key }) throw Fail(404, "Unknown report '$key'.")
    return options(key, visibleBranches(c.user, c.ints("branchIds"), reports = true))
}

/** The records a report can be narrowed to; the branch is named when several are shown. */
fun options(key: String, bs: List<Branch>): List<ReportEntityOption> {
    fun per(list: (Branch) -> List<EntryOption>) = bs.flatMap { b ->
        list(b).map { ReportEntityOption(it.id.toString(), if (bs.size > 1) "${it.name} · ${b.name}" else it.name) }
    }.distinctBy { it.value }
    return when (key) {
        "salaries" -> per { it.employees }
        "suppliers" -> per { it.suppliers }
        "expenses" -> per { it.categories }
        "cashbank" -> bs.flatMap { it.accounts }.distinctBy { it.key }.map { ReportEntityOption(it.key, it.name) }
        "partners" -> Db.seed.partners.filter { p -> bs.any { it.id in p.shares } }.map { ReportEntityOption(it.id.toString(), it.name) }
        else -> emptyList()
    }
}

/** A table whose first [text] columns are labels and the rest amounts; Doubles are formatted here. */
private fun table(title: String, headers: List<String>, text: Int, rows: List<List<Any>>, total: List<Any>?): ReportTable {
    fun row(cells: List<Any>, bold: Boolean = false) = ReportRow(
        cells.map { if (it is Double) money(it) else it.toString() },
        if ((cells.last() as? Double ?: 0.0) < 0) "bad" else null, bold,
    )
    return ReportTable(title, headers.mapIndexed { i, h -> ReportColumn(h, i >= text) }, rows.map { row(it) }, total?.let { row(it, true) })
}

private fun kpi(label: String, v: Double, tone: String? = null, hint: String? = null) = ReportKpi(label, money(v), tone, hint)
private fun signTone(v: Double) = if (v < 0) "bad" else "good"

/** The parts that differ per report. */
private class Body(val kpis: List<ReportKpi>, val tables: List<ReportTable>, val notes: List<String>, val filters: List<ReportFilter> = emptyList())

fun report(c: Call, key: String): ReportDocument {
    val info = reportInfos.find { it.key == key } ?: throw Fail(404, "Unknown report '$key'.")
    val bs = visibleBranches(c.user, c.ints("branchIds"), reports = true)
    val r = c.range()
    val all = figsOf(bs)
    val figs = all.filter { it.date in r }
    val entity = c.q("entity")?.takeIf { key in entityTitles }
    val filters = mutableListOf(ReportFilter("Branches", bs.joinToString(", ") { it.name }), ReportFilter("Period", r.label))
    if (entity != null) {
        val label = options(key, bs).find { it.value == entity }?.label ?: throw Fail(404, "Unknown record '$entity'.")
        filters += ReportFilter(entityTitles.getValue(key), label)
    }
    val body = when (key) {
        "pnl" -> pnl(figs, r, c.q("groupBy"))
        "salaries" -> salaries(figs, entity)
        "suppliers" -> suppliers(bs, figs, all.filter { it.date <= r.to }, entity)
        "expenses" -> expenses(figs, entity)
        "cashbank" -> cashBank(bs, all, r, entity)
        else -> partners(bs, figs, entity)
    }
    val drafts = figs.count { it.sheet.status == "Draft" }
    val notes = body.notes + listOfNotNull(drafts.takeIf { it > 0 }?.let { "$it draft day(s) are included." })
    return ReportDocument(
        key, info.title, r.label, Db.seed.company.name, Db.currency, nowIso(), filters + body.filters,
        body.kpis, body.tables, notes,
    )
}

private fun pnl(figs: List<Fig>, r: Range, asked: String?): Body {
    val groupBy = asked ?: if (r.days > 31) "month" else "day"
    val bucket: (LocalDate) -> Pair<LocalDate, String> = when (groupBy) {
        "day" -> { d -> d to fmtDate(d) }
        "month" -> { d -> d.withDayOfMonth(1) to d.format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)) }
        "quarter" -> { d -> d.withMonth((d.monthValue - 1) / 3 * 3 + 1).withDayOfMonth(1) to "Q${(d.monthValue - 1) / 3 + 1} ${d.year}" }
        "year" -> { d -> d.withDayOfYear(1) to "${d.year}" }
        else -> throw Fail(400, "groupBy must be day, month, quarter or year.")
    }
    fun cells(label: String, t: Totals) = listOf(label, t.sales, t.paid, t.gross, t.expenses, t.salaries, t.commission, t.net)
    val rows = figs.groupBy { bucket(it.date) }.toSortedMap(compareBy { it.first }).map { (b, fs) -> cells(b.second, Totals(fs)) }
    val t = Totals(figs)
    val target = figs.map { it.branch.foodCostTarget }.distinct().average().takeIf { !it.isNaN() }
    return Body(
        listOf(
            kpi("Sales", t.sales), kpi("Gross profit", t.gross, signTone(t.gross)), kpi("Net profit", t.net, signTone(t.net)),
            ReportKpi("Food cost", pct(t.foodCost), if (t.foodCost != null && target != null && t.foodCost > target) "bad" else "good",
                target?.let { "Target ${pct(it)}" }),
        ),
        listOf(table("Profit & loss by $groupBy",
            listOf(groupBy.replaceFirstChar { it.uppercase() }, "Sales", "Purchases paid", "Gross profit", "Expenses", "Salaries", "Commission", "Net profit"),
            1, rows, cells("Total", t))),
        listOf("Purchases paid include credit settlements; a credit purchase counts once it is settled.",
            "Periods without a sheet are left out."),
        listOf(ReportFilter("Group by", groupBy.replaceFirstChar { it.uppercase() })),
    )
}

private fun salaries(figs: List<Fig>, entity: String?): Body {
    val paid = figs.flatMap { f -> f.sheet.form.salaries.map { f.branch to it } }
        .filter { entity == null || it.second.employeeId.toString() == entity }
    val types = paid.map { it.second.type }.distinct().sorted()
    val rows = paid.groupBy { it.first to it.second.employeeId }.map { (k, list) ->
        val name = k.first.employees.find { it.id == k.second }?.name ?: "Employee ${k.second}"
        listOf<Any>(name, k.first.name) + types.map { t -> list.filter { it.second.type == t }.sumOf { it.second.amount ?: 0.0 } } +
            list.sumOf { it.second.amount ?: 0.0 }
    }
    fun sum(f: (SalaryForm) -> Boolean) = paid.map { it.second }.filter(f).sumOf { it.amount ?: 0.0 }
    val total = listOf<Any>("Total", "") + types.map { t -> sum { it.type == t } } + sum { true }
    return Body(
        listOf(kpi("Total paid", sum { true }), kpi("Paid in cash", sum { it.mode == "Cash" }), kpi("Paid by bank", sum { it.mode != "Cash" })),
        listOf(table("Salaries by employee", listOf("Employee", "Branch") + types + "Total", 2, rows, total)),
        listOf("Amounts are what was paid on the day sheets, by payment type."),
    )
}

private fun suppliers(bs: List<Branch>, figs: List<Fig>, upTo: List<Fig>, entity: String?): Body {
    fun rowsOf(fs: List<Fig>) = fs.flatMap { f -> f.sheet.form.purchases.map { f.branch to it } }
        .filter { entity == null || it.second.supplierId.toString() == entity }
    val inRange = rowsOf(figs)
    val ever = rowsOf(upTo)
    val names = bs.flatMap { it.suppliers }.associate { it.id to it.name }
    fun sum(list: List<Pair<Branch, PurchaseForm>>, f: (PurchaseForm) -> Boolean) = list.map { it.second }.filter(f).sumOf { it.amount ?: 0.0 }
    val isPaid = { p: PurchaseForm -> p.mode != "Credit" && !p.isCreditSettlement }
    val isCredit = { p: PurchaseForm -> p.mode == "Credit" }
    val isSettled = { p: PurchaseForm -> p.mode != "Credit" && p.isCreditSettlement }
    fun cells(label: String, now: List<Pair<Branch, PurchaseForm>>, all: List<Pair<Branch, PurchaseForm>>) =
        listOf(label, sum(now, isPaid), sum(now, isCredit), sum(now, isSettled), sum(all, isCredit) - sum(all, isSettled))
    val ids = (inRange + ever).map { it.second.supplierId }.distinct()
    val rows = ids.map { id ->
        cells(names[id] ?: "No supplier", inRange.filter { it.second.supplierId == id }, ever.filter { it.second.supplierId == id })
    }.filter { row -> row.drop(1).any { it != 0.0 } }
    val total = cells("Total", inRange, ever)
    val outstanding = total.last() as Double
    return Body(
        listOf(kpi("Paid", total[1] as Double), kpi("On credit", total[2] as Double),
            kpi("Outstanding", outstanding, if (outstanding > 0) "bad" else "good")),
        listOf(table("Suppliers", listOf("Supplier", "Paid", "On credit", "Settled", "Outstanding"), 1, rows, total)),
        listOf("Outstanding counts every credit purchase and settlement up to the end of the period."),
    )
}

private fun expenses(figs: List<Fig>, entity: String?): Body {
    val list = figs.flatMap { f -> f.sheet.form.expenses.map { f.branch to it } }
        .filter { entity == null || it.second.categoryId.toString() == entity }
    fun cells(label: String, branch: String, l: List<Pair<Branch, ExpenseForm>>): List<Any> {
        val cash = l.filter { it.second.mode == "Cash" }.sumOf { it.second.amount ?: 0.0 }
        val all = l.sumOf { it.second.amount ?: 0.0 }
        return listOf(label, branch, cash, all - cash, all)
    }
    val rows = list.groupBy { it.first to it.second.categoryId }.map { (k, l) ->
        cells(k.first.categories.find { it.id == k.second }?.name ?: "Category ${k.second}", k.first.name, l)
    }
    val total = cells("Total", "", list)
    val sales = Totals(figs).sales
    return Body(
        listOf(kpi("Total expenses", total.last() as Double),
            ReportKpi("Share of sales", pct(foodCostPercent(total.last() as Double, sales)))),
        listOf(table("Expenses by category", listOf("Category", "Branch", "Cash", "Bank", "Total"), 2, rows, total)),
        listOf("Salaries and purchases are not expenses here; see their own reports."),
    )
}

private fun cashBank(bs: List<Branch>, all: List<Fig>, r: Range, entity: String?): Body {
    val accounts = bs.flatMap { it.accounts }.distinctBy { it.key }.filter { entity == null || it.key == entity }
    val inRange = all.filter { it.date in r }
    val rows = accounts.map { a ->
        val opening = bs.sumOf { b -> all.lastOrNull { it.branch.id == b.id && it.date < r.from }?.closing?.get(a.key) ?: 0.0 }
        val flows = inRange.flatMap { it.flows }.filter { it.account == a.key }.map { it.amount }
        val ins = flows.filter { it > 0 }.sum()
        val outs = -flows.filter { it < 0 }.sum()
        listOf(a.name, opening, ins, outs, opening + ins - outs)
    }
    fun col(i: Int) = rows.sumOf { it[i] as Double }
    val cash = rows.filterIndexed { i, _ -> accounts[i].key == "cash" }.sumOf { it[4] as Double }
    return Body(
        listOf(kpi("Cash in hand", cash), kpi("Bank balance", col(4) - cash), kpi("Money in", col(2)), kpi("Money out", col(3))),
        listOf(table("Cash & bank by account", listOf("Account", "Opening", "In", "Out", "Closing"), 1, rows,
            listOf("Total", col(1), col(2), col(3), col(4)))),
        listOf("Card and online sales reach the main bank account less the channel's commission.",
            "Opening is the closing of each branch's last sheet before the period."),
    )
}

private fun partners(bs: List<Branch>, figs: List<Fig>, entity: String?): Body {
    val lines = shareLines(bs, figs).filter { entity == null || it.partner.id.toString() == entity }
    val rows = lines.map {
        listOf(it.partner.name, it.branch.name, pct(it.percent), it.branchNet, it.profitShare, it.drawings, it.capital, it.balance)
    }
    val total = listOf("Total", "", "", "", lines.sumOf { it.profitShare },
        lines.sumOf { it.drawings }, lines.sumOf { it.capital }, lines.sumOf { it.balance })
    val balance = lines.sumOf { it.balance }
    return Body(
        listOf(kpi("Profit share", lines.sumOf { it.profitShare }), kpi("Drawings", lines.sumOf { it.drawings }),
            kpi("Capital", lines.sumOf { it.capital }), kpi("Balance", balance, signTone(balance))),
        listOf(table("Partners by branch", listOf("Partner", "Branch", "Share", "Branch net profit", "Profit share", "Drawings", "Capital", "Balance"),
            2, rows, total)),
        listOf("Balance = profit share + capital - drawings, for the period."),
    )
}
