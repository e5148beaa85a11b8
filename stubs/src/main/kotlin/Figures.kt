// Stand-in for the app's backend (stubs/): the one place where a sheet's figures are computed.
// Detail, list, dashboard, reports, the assistant and month close all read these, so they agree.
package stub

/** Money moved into (+) or out of (−) one account by a sheet. */
class Flow(val account: String, val amount: Double)

/** A sheet with its figures; [opening]/[closing] hold every money account's balance. */
class Fig(
    val sheet: Sheet,
    val branch: Branch,
    val opening: Map<String, Double>,
    val closing: Map<String, Double>,
    val flows: List<Flow>,
    val cashSale: Double,
    val cardSales: Double,
    val onlineSales: Double,
    val commission: Double,
    val purchasesPaid: Double,
    val creditPurchases: Double,
    val creditSettlements: Double,
    val expenses: Double,
    val salaries: Double,
    val otherIncome: Double,
    val drawings: Double,
    val capital: Double,
    val bankDeposits: Double,
    val expectedClosingCash: Double,
    val cashVariance: Double,
    val baseline: Double?,
) {
    val date get() = sheet.date
    val totalSales get() = cashSale + cardSales + onlineSales
    val grossProfit get() = totalSales - purchasesPaid
    val netProfit get() = grossProfit - expenses - salaries - commission + otherIncome
    val foodCost get() = foodCostPercent(purchasesPaid, totalSales)
    val openingCash get() = opening["cash"] ?: 0.0
    val openingBank get() = opening.filterKeys { it != "cash" }.values.sum()
    val closingCash get() = closing["cash"] ?: 0.0
    val closingBank get() = closing.filterKeys { it != "cash" }.values.sum()
    val foodCostDay get() = foodCostDay(date.toString(), foodCost, baseline, branch.foodCostTarget)
}

fun foodCostPercent(paid: Double, sales: Double): Double? = if (sales > 0) paid / sales * 100 else null

/** Tone against target: within it is good, up to 3 points over is a warning, beyond is bad. */
fun foodCostTone(p: Double?, target: Double): Pair<String, String> = when {
    p == null -> "none" to "No sales"
    p <= target -> "good" to "Within target"
    p <= target + 3 -> "warn" to "Slightly above target"
    else -> "bad" to "Above target"
}

fun foodCostDay(date: String, p: Double?, baseline: Double?, target: Double): FoodCostDay {
    val (tone, label) = foodCostTone(p, target)
    return FoodCostDay(date, p, baseline, target, tone, label)
}

/** The previous days' food cost: the average over the last 7 earlier sheets that had sales. */
fun baseline(figs: List<Fig>, before: java.time.LocalDate): Double? =
    figs.filter { it.date < before }.mapNotNull { it.foodCost }.takeLast(7).takeIf { it.isNotEmpty() }?.average()

/** Both ends of a transfer; a cash→bank deposit without accounts goes from cash to the main bank. */
fun transferEnds(m: MovementForm, b: Branch): Pair<String, String> =
    (m.account ?: m.from ?: "cash") to (m.toAccount ?: m.to ?: b.bankKey)

fun isTransfer(m: MovementForm) = m.type == "AccountTransfer" || m.type == "BankDeposit"

/** The account a Cash/Bank row pays from; Cash always means the till. */
fun payAccount(mode: String, account: String?, b: Branch) = if (mode == "Cash") "cash" else account ?: b.bankKey

/**
 * The sheet's figures given the balances it opens with. Cash rules: in CountClosingCash the
 * counted closing cash is the truth and the cash sale is what makes it add up; in EnterCashSale
 * the cash sale is entered and any gap to a counted closing is the variance.
 */
fun compute(s: Sheet, b: Branch, opening: Map<String, Double>, baseline: Double?): Fig {
    val f = s.form
    val flows = mutableListOf<Flow>()
    var card = 0.0; var online = 0.0; var commission = 0.0
    for (cs in f.channelSales) {
        val ch = b.channels.find { it.id == cs.channelId } ?: continue
        val a = cs.amount ?: 0.0
        if (ch.type == "Online") online += a else card += a
        val c = a * ch.commissionPercent / 100
        commission += c
        flows += Flow(b.bankKey, a)
        flows += Flow(b.bankKey, -c)
    }
    var paid = 0.0; var credit = 0.0; var settled = 0.0
    for (p in f.purchases) {
        val a = p.amount ?: 0.0
        if (p.mode == "Credit") { credit += a; continue }
        paid += a
        if (p.isCreditSettlement) settled += a
        flows += Flow(payAccount(p.mode, p.account, b), -a)
    }
    f.expenses.forEach { flows += Flow(payAccount(it.mode, it.account, b), -(it.amount ?: 0.0)) }
    f.salaries.forEach { flows += Flow(payAccount(it.mode, it.account, b), -(it.amount ?: 0.0)) }
    var other = 0.0; var drawings = 0.0; var capital = 0.0; var deposits = 0.0
    for (m in f.movements) {
        val a = m.amount ?: 0.0
        val acct = m.account ?: if (m.mode == "Cash") "cash" else b.bankKey
        when (m.type) {
            "AccountTransfer", "BankDeposit" -> {
                val (src, dst) = transferEnds(m, b)
                flows += Flow(src, -a); flows += Flow(dst, a)
                if (src == "cash" && dst != "cash") deposits += a
            }
            "PartnerDrawing" -> { drawings += a; flows += Flow(acct, -a) }
            "PartnerCapital" -> { capital += a; flows += Flow(acct, a) }
            "OtherIncome" -> { other += a; flows += Flow(acct, a) }
        }
    }
    val openCash = opening["cash"] ?: 0.0
    val cashIn = flows.filter { it.account == "cash" && it.amount > 0 }.sumOf { it.amount }
    val cashOut = -flows.filter { it.account == "cash" && it.amount < 0 }.sumOf { it.amount }
    val counted = f.closingCashCounted
    val cashSale = if (b.mode == "CountClosingCash") counted?.let { it - openCash + cashOut - cashIn } ?: 0.0
        else f.cashSaleEntered ?: 0.0
    val expected = openCash + cashSale + cashIn - cashOut
    val variance = if (b.mode == "CountClosingCash" || counted == null) 0.0 else counted - expected
    flows.add(0, Flow("cash", cashSale))
    if (variance != 0.0) flows += Flow("cash", variance)

    val closing = LinkedHashMap<String, Double>()
    b.accounts.forEach { closing[it.key] = opening[it.key] ?: 0.0 }
    flows.forEach { closing[it.account] = (closing[it.account] ?: 0.0) + it.amount }
    return Fig(
        s, b, opening, closing, flows, cashSale, card, online, commission, paid, credit, settled,
        f.expenses.sumOf { it.amount ?: 0.0 }, f.salaries.sumOf { it.amount ?: 0.0 },
        other, drawings, capital, deposits, expected, variance, baseline,
    )
}

/** A branch's sheets in date order, each opening with the previous one's closing. */
fun branchFigs(b: Branch): List<Fig> {
    val out = mutableListOf<Fig>()
    Db.sheets.values.filter { it.branchId == b.id }.sortedBy { it.date }.forEach { s ->
        out += compute(s, b, out.lastOrNull()?.closing ?: emptyMap(), baseline(out, s.date))
    }
    return out
}

fun figsOf(bs: List<Branch>): List<Fig> = bs.flatMap(::branchFigs)

/** Sums of a set of sheets, for the dashboard, reports and month close. */
class Totals(figs: List<Fig>) {
    val sales = figs.sumOf { it.totalSales }
    val cash = figs.sumOf { it.cashSale }
    val card = figs.sumOf { it.cardSales }
    val online = figs.sumOf { it.onlineSales }
    val paid = figs.sumOf { it.purchasesPaid }
    val credit = figs.sumOf { it.creditPurchases }
    val expenses = figs.sumOf { it.expenses }
    val salaries = figs.sumOf { it.salaries }
    val commission = figs.sumOf { it.commission }
    val other = figs.sumOf { it.otherIncome }
    val variance = figs.sumOf { it.cashVariance }
    val drawings = figs.sumOf { it.drawings }
    val gross = figs.sumOf { it.grossProfit }
    val net = figs.sumOf { it.netProfit }
    val foodCost = foodCostPercent(paid, sales)
}

/** One partner's part of one branch over a set of sheets. */
class ShareLine(val partner: Partner, val branch: Branch, val percent: Double, val branchNet: Double,
                val drawings: Double, val capital: Double) {
    val profitShare get() = branchNet * percent / 100
    val balance get() = profitShare + capital - drawings
}

fun shareLines(bs: List<Branch>, figs: List<Fig>): List<ShareLine> = Db.seed.partners.flatMap { p ->
    bs.filter { it.id in p.shares }.map { b ->
        val mine = figs.filter { it.branch.id == b.id }
        val moves = mine.flatMap { it.sheet.form.movements }.filter { it.partnerId == p.id }
        ShareLine(
            p, b, p.shares[b.id] ?: 0.0, mine.sumOf { it.netProfit },
            moves.filter { it.type == "PartnerDrawing" }.sumOf { it.amount ?: 0.0 },
            moves.filter { it.type == "PartnerCapital" }.sumOf { it.amount ?: 0.0 },
        )
    }
}
