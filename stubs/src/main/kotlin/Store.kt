// Stand-in for the app's backend (stubs/): the in-memory state, who may see what, and periods.
package stub

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.IsoFields
import java.util.Locale

/** An error the caller sees as an ApiError body with this HTTP status. */
class Fail(val status: Int, override val message: String, val code: String? = null) : Exception(message)

/** One saved branch-day; the form is kept as the app sent it, figures are always recomputed. */
class Sheet(
    val id: Int,
    val branchId: Int,
    val date: LocalDate,
    val status: String,
    val form: DailyForm,
    val createdBy: String,
    val updatedBy: String?,
    val updatedAt: String,
)

class Bill(val fileName: String, val contentType: String, val bytes: ByteArray)

/**
 * Everything that changes lives here and is lost on restart. The server handles one request at a
 * time (see Main.kt), so plain collections are safe.
 */
object Db {
    lateinit var seed: Seed
    var versionCode = 9
    val tokens = HashMap<String, Pair<Int, LocalDateTime>>()
    val sheets = HashMap<Pair<Int, LocalDate>, Sheet>()
    var nextSheetId = 1
    val bills = HashMap<String, Bill>()
    val closings = HashMap<Triple<Int, Int, Int>, MonthCloseInfo>()

    val currency get() = seed.company.currency
}

fun today(): LocalDate = LocalDate.now()
fun nowIso(): String = LocalDateTime.now().withNano(0).toString()

fun parseDate(s: String?, what: String = "date"): LocalDate =
    try { LocalDate.parse(s?.take(10) ?: throw Fail(400, "Missing $what.")) }
    catch (e: DateTimeParseException) { throw Fail(400, "Bad $what '$s' (use yyyy-MM-dd).") }

fun branch(id: Int): Branch = Db.seed.branches.find { it.id == id } ?: throw Fail(404, "Unknown branch $id.")

/** An Owner has every branch with both flags; anyone else has exactly the seed's per-branch flags. */
fun branchesOf(u: User): List<BranchDto> =
    if (u.role == "Owner") Db.seed.branches.map { BranchDto(it.id, it.name, it.businessType, true, true, true) }
    else u.branches.mapNotNull { p ->
        Db.seed.branches.find { it.id == p.id }?.let { BranchDto(it.id, it.name, it.businessType, true, p.canEnter, p.canViewReports) }
    }

fun requireEnter(u: User, b: Branch) {
    if (branchesOf(u).none { it.id == b.id && it.canEnter }) throw Fail(403, "You can't enter sheets for ${b.name}.")
}

/** The asked branches the user may see (all of them when none are asked); never empty. */
fun visibleBranches(u: User, asked: List<Int>, reports: Boolean = false): List<Branch> {
    if (reports && !u.canViewReports && u.role != "Owner") throw Fail(403, "You can't view reports.")
    val mine = branchesOf(u).filter { !reports || it.canViewReports }.map { it.id }
    val ids = if (asked.isEmpty()) mine else asked.filter { it in mine }
    if (ids.isEmpty()) throw Fail(403, "You have no access to these branches.")
    return ids.distinct().map(::branch)
}

fun isClosed(branchId: Int, d: LocalDate) = Db.closings.containsKey(Triple(branchId, d.year, d.monthValue))

fun me(u: User): Me {
    val end = LocalDate.parse(Db.seed.company.subscriptionEnd)
    return Me(
        u.id, u.name, u.email, u.role, Db.seed.company.name, Db.currency, u.partnerId,
        u.role == "Owner" || u.canViewReports, end.toString(),
        java.time.temporal.ChronoUnit.DAYS.between(today(), end).toInt(), branchesOf(u),
    )
}

/** A date range with the label shown on reports. */
class Range(val from: LocalDate, val to: LocalDate, val label: String) {
    operator fun contains(d: LocalDate) = d in from..to
    val days: Long get() = java.time.temporal.ChronoUnit.DAYS.between(from, to) + 1
    /** Every day of the range up to today, as far as a sheet could exist for it. */
    fun pastDays(): List<LocalDate> = minOf(to, today()).let { end ->
        if (end < from) emptyList() else from.datesUntil(end.plusDays(1)).toList()
    }
}

private val dmy = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)
fun fmtDate(d: LocalDate): String = d.format(dmy)

/** from/to win over the preset, as in the app's Period; no preset means this month. */
fun range(preset: String?, from: String?, to: String?): Range {
    if (!from.isNullOrBlank()) {
        val f = parseDate(from, "from")
        val t = if (to.isNullOrBlank()) today() else parseDate(to, "to")
        if (t < f) throw Fail(400, "The range ends before it starts.")
        return Range(f, t, if (f == t) fmtDate(f) else "${fmtDate(f)} – ${fmtDate(t)}")
    }
    val t = today()
    val m = t.withDayOfMonth(1)
    val q = t.withMonth((t.get(IsoFields.QUARTER_OF_YEAR) - 1) * 3 + 1).withDayOfMonth(1)
    val y = t.withDayOfYear(1)
    val (f, e, name) = when (preset ?: "this-month") {
        "today" -> Triple(t, t, "Today")
        "yesterday" -> Triple(t.minusDays(1), t.minusDays(1), "Yesterday")
        "this-month" -> Triple(m, m.plusMonths(1).minusDays(1), "This month")
        "last-month" -> Triple(m.minusMonths(1), m.minusDays(1), "Last month")
        "this-quarter" -> Triple(q, q.plusMonths(3).minusDays(1), "This quarter")
        "last-quarter" -> Triple(q.minusMonths(3), q.minusDays(1), "Last quarter")
        "this-year" -> Triple(y, y.plusYears(1).minusDays(1), "This year")
        "last-year" -> Triple(y.minusYears(1), y.minusDays(1), "Last year")
        else -> throw Fail(400, "Unknown period preset '$preset'.")
    }
    return Range(f, e, "$name · ${fmtDate(f)} – ${fmtDate(e)}")
}

/** Branch-days in the range, up to today, that have no sheet; newest first. */
fun missingDays(bs: List<Branch>, r: Range): List<MissingDay> =
    r.pastDays().reversed().flatMap { d ->
        bs.filter { Db.sheets[it.id to d] == null }.map { MissingDay(it.id, it.name, d.toString()) }
    }
