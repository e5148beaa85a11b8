// Stand-in for the app's backend (stubs/): the daily sheets (context, save, list, detail) and bills.
package stub

import java.util.UUID

private const val OWNER = "Owner"

/** Transfers go back with from/to filled in, because the app's MovementRow edits them that way. */
private fun withEnds(f: DailyForm, b: Branch) = f.copy(movements = f.movements.map { m ->
    if (isTransfer(m)) transferEnds(m, b).let { (src, dst) -> m.copy(from = src, to = dst) } else m
})

fun dailyContext(c: Call): DailyContext {
    val b = branch(c.int("branchId"))
    val date = parseDate(c.q("date"))
    requireEnter(c.user, b)
    val figs = branchFigs(b)
    val prev = figs.lastOrNull { it.date < date }
    val sheet = Db.sheets[b.id to date]
    return DailyContext(
        b.id, b.name, date.toString(), today().toString(), sheet?.id, sheet?.status ?: "New",
        isClosed(b.id, date) || (sheet?.status == "Submitted" && c.user.role != OWNER),
        b.mode, prev?.closingCash ?: 0.0, prev?.closingBank ?: 0.0, prev?.date?.toString(), Db.currency,
        b.foodCostTarget, baseline(figs, date), "PaidPurchases", b.channels, b.suppliers, b.employees,
        b.categories, Db.seed.partners.filter { b.id in it.shares }.map { EntryOption(it.id, it.name) },
        b.accounts, b.items, sheet?.form?.let { withEnds(it, b) } ?: DailyForm(b.id, date.toString()),
    )
}

/** Replaces the branch-day's sheet; its id stays the same for that branch and day. */
fun saveDaily(c: Call): SaveResult {
    val f = c.json(DailyForm::class.java)
    val b = branch(f.branchId)
    val date = parseDate(f.date)
    requireEnter(c.user, b)
    if (date > today()) throw Fail(400, "${fmtDate(date)} is still to come; enter a day once it has happened.")
    if (isClosed(b.id, date)) throw Fail(409, "This month is closed for ${b.name}.", "MONTH_CLOSED")
    val old = Db.sheets[b.id to date]
    if (old?.status == "Submitted" && c.user.role != OWNER)
        throw Fail(403, "This day is submitted; only the owner can change it.", "LOCKED")
    val status = if (c.q("submit") == "true") "Submitted" else "Draft"
    val s = Sheet(
        old?.id ?: Db.nextSheetId++, b.id, date, status, f.copy(date = date.toString()),
        old?.createdBy ?: c.user.name, old?.let { c.user.name }, nowIso(),
    )
    Db.sheets[b.id to date] = s
    return SaveResult(s.id, s.status)
}

fun summary(x: Fig) = DailySummary(
    x.sheet.id, x.branch.id, x.branch.name, x.date.toString(), x.sheet.status, x.totalSales, x.cashSale,
    x.cardSales, x.onlineSales, x.purchasesPaid, x.creditPurchases, x.expenses, x.salaries, x.netProfit,
    x.foodCost, x.closingCash, x.sheet.updatedBy ?: x.sheet.createdBy,
)

val newestFirst = compareByDescending<Fig> { it.date }.thenBy { it.branch.id }

fun dailyList(c: Call): DailyList {
    val bs = visibleBranches(c.user, c.ints("branchIds"))
    val r = c.range()
    val figs = figsOf(bs).filter { it.date in r }.sortedWith(newestFirst)
    return DailyList(figs.map(::summary), missingDays(bs, r), Db.currency)
}

fun dailyDetail(c: Call, id: Int): DailyDetail {
    val s = Db.sheets.values.find { it.id == id } ?: throw Fail(404, "No sheet $id.")
    val b = branch(s.branchId)
    if (branchesOf(c.user).none { it.id == b.id }) throw Fail(403, "You have no access to ${b.name}.")
    val x = branchFigs(b).first { it.sheet.id == id }
    val f = s.form
    return DailyDetail(
        s.id, b.id, b.name, s.date.toString(), s.status, b.mode, Db.currency, x.openingCash, f.cashSaleEntered,
        f.closingCashCounted, x.expectedClosingCash, x.cashVariance, x.cashSale, x.cardSales, x.onlineSales,
        x.totalSales, x.purchasesPaid, x.creditPurchases, x.creditSettlements, x.expenses, x.salaries,
        x.commission, x.otherIncome, x.drawings, x.capital, x.bankDeposits, x.grossProfit, x.netProfit,
        x.closingCash, x.openingBank, x.closingBank, x.foodCostDay, f.notes, s.createdBy, s.updatedBy,
        s.updatedAt, lines(x),
    )
}

private val movementTitles = mapOf(
    "BankDeposit" to "Bank deposit", "AccountTransfer" to "Transfer", "PartnerDrawing" to "Partner drawing",
    "PartnerCapital" to "Partner capital", "OtherIncome" to "Other income",
)

/** The sheet's rows, section by section, with names looked up from the branch's master lists. */
fun lines(x: Fig): List<DetailLine> {
    val b = x.branch
    val f = x.sheet.form
    fun name(list: List<EntryOption>, id: Int?) = list.find { it.id == id }?.name
    fun acct(key: String) = b.accounts.find { it.key == key }?.name ?: key
    fun mode(mode: String, account: String?) = if (mode == "Bank") acct(account ?: b.bankKey) else mode
    fun join(vararg parts: String?) = parts.filter { !it.isNullOrBlank() }.joinToString(" · ").ifEmpty { null }
    val out = mutableListOf<DetailLine>()
    val how = if (b.mode == "CountClosingCash") "From the counted closing cash" else "Entered"
    out += DetailLine("Sales", "Cash sale", how, "Cash", x.cashSale)
    f.channelSales.forEach { cs ->
        val ch = b.channels.find { it.id == cs.channelId }
        out += DetailLine("Sales", ch?.name ?: "Channel ${cs.channelId}",
            ch?.let { "Commission ${it.commissionPercent}%" }, ch?.type ?: "", cs.amount ?: 0.0)
    }
    f.purchases.forEach { p ->
        val item = name(b.items, p.itemId)?.let { n -> p.quantity?.let { "$n × $it" } ?: n }
        out += DetailLine("Purchases", name(b.suppliers, p.supplierId) ?: "No supplier",
            join(p.description, p.invoiceNo?.let { "Invoice $it" }, item, if (p.isCreditSettlement) "Credit settlement" else null),
            mode(p.mode, p.account), p.amount ?: 0.0, if (p.mode == "Credit") "warn" else null)
    }
    f.expenses.forEach {
        out += DetailLine("Expenses", name(b.categories, it.categoryId) ?: "Expense", it.description, mode(it.mode, it.account), it.amount ?: 0.0)
    }
    f.salaries.forEach {
        out += DetailLine("Salaries", name(b.employees, it.employeeId) ?: "Employee", join(it.type, it.remarks),
            mode(it.mode, it.account), it.amount ?: 0.0)
    }
    f.movements.forEach { m ->
        val partner = Db.seed.partners.find { it.id == m.partnerId }?.name
        val ends = if (isTransfer(m)) transferEnds(m, b).let { "${acct(it.first)} → ${acct(it.second)}" } else null
        val title = listOfNotNull(movementTitles[m.type] ?: m.type, partner).joinToString(": ")
        out += DetailLine("Movements", title, join(ends, m.remarks), if (isTransfer(m)) "Transfer" else mode(m.mode, m.account),
            m.amount ?: 0.0, if (m.type == "PartnerDrawing") "warn" else null)
    }
    return out
}

/** Stores the uploaded bill in memory and hands it to the bill reader (a stand-in, see BillReader.kt). */
fun scanBill(c: Call): BillScanResult {
    val b = branch(c.int("branchId"))
    requireEnter(c.user, b)
    val part = multipartFile(c) ?: throw Fail(400, "No file part named 'file' in the upload.")
    val safeName = part.fileName.substringAfterLast('/').substringAfterLast('\\').ifBlank { "bill" }
    val path = "bills/${b.id}/${UUID.randomUUID()}/${safeName.replace(Regex("[^\\w.-]"), "_")}"
    Db.bills[path] = Bill(safeName, part.contentType, part.bytes)
    return readBill(part.bytes, path, safeName, part.contentType)
}

fun attachment(c: Call): Raw {
    val path = c.q("path") ?: throw Fail(400, "Missing 'path'.")
    val bill = Db.bills[path] ?: throw Fail(404, "No such attachment.")
    return Raw(bill.bytes, bill.contentType, bill.fileName)
}

class Part(val fileName: String, val contentType: String, val bytes: ByteArray)

/** A small multipart/form-data reader: finds the part named "file" and its filename and type. */
fun multipartFile(c: Call): Part? {
    val type = c.ex.requestHeaders.getFirst("Content-Type") ?: return null
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1) ?: return null
    val body = c.body
    val text = String(body, Charsets.ISO_8859_1) // one char per byte, so indexes match the bytes
    val sep = "--$boundary"
    var at = text.indexOf(sep)
    while (at >= 0) {
        val headStart = at + sep.length + 2
        val next = text.indexOf(sep, headStart)
        if (next < 0 || headStart > text.length) return null
        val headEnd = text.indexOf("\r\n\r\n", headStart)
        if (headEnd in 0 until next) {
            val head = text.substring(headStart, headEnd)
            if (Regex("name=\"file\"").containsMatchIn(head)) {
                val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "bill"
                val ct = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(head)?.groupValues?.get(1)?.trim()
                return Part(fileName, ct ?: "application/octet-stream", body.copyOfRange(headEnd + 4, next - 2))
            }
        }
        at = next
    }
    return null
}
