// Stand-in for the app's backend (stubs/): month close for one branch, owner only.
package stub

import java.time.LocalDate

private fun ownerOnly(c: Call) {
    if (c.user.role != "Owner") throw Fail(403, "Only the owner can close or reopen a month.")
}

private fun monthStart(year: Int, month: Int): LocalDate =
    try { LocalDate.of(year, month, 1) } catch (e: java.time.DateTimeException) { throw Fail(400, "Bad year or month.") }

fun readiness(branchId: Int, year: Int, month: Int): MonthCloseReadiness {
    val b = branch(branchId)
    val from = monthStart(year, month)
    val r = Range(from, from.plusMonths(1).minusDays(1), "")
    val figs = branchFigs(b).filter { it.date in r }
    val submitted = figs.count { it.sheet.status == "Submitted" }
    val draft = figs.size - submitted
    val missing = missingDays(listOf(b), r).size
    val t = Totals(figs)
    val last = figs.lastOrNull()
    return MonthCloseReadiness(
        b.id, year, month, r.from.toString(), r.to.toString(), submitted, draft, missing,
        draft == 0 && missing == 0 && submitted > 0 && r.to < today(), b.channels.size, 0, 0, 0,
        t.sales, t.gross, t.net, last?.closingCash ?: 0.0, last?.closingBank ?: 0.0,
        Db.closings[Triple(b.id, year, month)],
    )
}

fun readiness(c: Call): MonthCloseReadiness {
    ownerOnly(c)
    return readiness(c.int("branchId"), c.int("year"), c.int("month"))
}

/**
 * Refuses while the month is still running or any day is missing or in draft, so a closed month
 * always has complete figures (missing days are only counted up to today).
 */
fun closeMonth(c: Call): Map<String, Any> {
    ownerOnly(c)
    val q = c.json(MonthCloseRequest::class.java)
    val r = readiness(q.branchId, q.year, q.month)
    val name = branch(q.branchId).name
    when {
        r.closed != null -> throw Fail(409, "This month is already closed for $name.")
        LocalDate.parse(r.to) >= today() -> throw Fail(409, "This month has not ended yet for $name.")
        r.daysMissing > 0 -> throw Fail(409, "${r.daysMissing} day(s) are still missing for $name.")
        r.daysDraft > 0 -> throw Fail(409, "${r.daysDraft} day(s) are still in draft for $name.")
        r.daysSubmitted == 0 -> throw Fail(409, "There are no submitted days to close for $name.")
    }
    Db.closings[Triple(q.branchId, q.year, q.month)] =
        MonthCloseInfo(nowIso(), c.user.name, q.bankConfirmed, q.partnerConfirmed, q.onlineConfirmed)
    return mapOf("ok" to true)
}

fun reopenMonth(c: Call): Map<String, Any> {
    ownerOnly(c)
    val q = c.json(MonthReopenRequest::class.java)
    val b = branch(q.branchId)
    monthStart(q.year, q.month)
    Db.closings.remove(Triple(b.id, q.year, q.month)) ?: throw Fail(409, "This month is not closed for ${b.name}.")
    return mapOf("ok" to true)
}
