// Stand-in for the app's backend (stubs/). The language service behind the voice assistant is an
// outside service; this plain stand-in routes on keywords and answers from the company's own
// figures (computed from the sheets), offering a report PDF when asked for a report or a PDF.
package stub

private val periodWords = listOf(
    "yesterday" to "yesterday", "today" to "today", "last month" to "last-month", "last quarter" to "last-quarter",
    "quarter" to "this-quarter", "last year" to "last-year", "this year" to "this-year",
)

private val reportWords = listOf(
    "expense" to "expenses", "salar" to "salaries", "supplier" to "suppliers", "partner" to "partners",
    "cash" to "cashbank", "bank" to "cashbank",
)

fun ask(c: Call): AskResponse {
    val q = c.json(AskRequest::class.java).question.lowercase()
    if (q.isBlank()) throw Fail(400, "Ask a question.")
    val bs = visibleBranches(c.user, emptyList(), reports = true)
    val r = range(periodWords.firstOrNull { it.first in q }?.second ?: "this-month", null, null)
    val period = r.label.substringBefore(" ·").lowercase()
    val all = figsOf(bs)
    val figs = all.filter { it.date in r }
    val t = Totals(figs)
    val where = bs.joinToString(" and ") { it.name }
    val cur = Db.currency
    val answer = when {
        figs.isEmpty() -> "There are no sheets for $where $period yet."
        "sale" in q -> "Sales $period for $where: $cur ${money(t.sales)} (cash ${money(t.cash)}, card ${money(t.card)}, " +
            "online ${money(t.online)}) over ${figs.size} day sheet(s)."
        "profit" in q -> "Net profit $period for $where is $cur ${money(t.net)}; gross profit $cur ${money(t.gross)} " +
            "on sales of $cur ${money(t.sales)}."
        "expense" in q || "cost" in q -> "Expenses $period: $cur ${money(t.expenses)}, salaries $cur ${money(t.salaries)}, " +
            "commission $cur ${money(t.commission)}. Food cost is ${pct(t.foodCost)}."
        "cash" in q || "bank" in q -> {
            val latest = bs.mapNotNull { b -> all.lastOrNull { it.branch.id == b.id && it.date <= r.to } }
            "From the latest sheets, cash in hand is $cur ${money(latest.sumOf { it.closingCash })} " +
                "and the bank balance is $cur ${money(latest.sumOf { it.closingBank })}."
        }
        else -> "For $where $period: sales $cur ${money(t.sales)} and net profit $cur ${money(t.net)}. " +
            "You can ask about sales, profit, expenses or cash."
    }
    if ("report" !in q && "pdf" !in q) return AskResponse(answer, null)
    val info = reportInfos.first { it.key == (reportWords.firstOrNull { it.first in q }?.second ?: "pnl") }
    val offer = PdfOffer(info.key, "${info.title} – ${r.label.substringBefore(" ·")}", r.from.toString(), r.to.toString(), bs.map { it.id })
    return AskResponse("$answer The ${info.title} report is ready as a PDF.", offer)
}
