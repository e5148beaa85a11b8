// Stand-in for the app's backend (stubs/): the seed's master data and the JSON shapes of the API.
// Field names match the app's Kotlin data classes, because the app reads them with Gson.
package stub

/** Master data read once from seed.json; only a user's password changes at run time. */
class Seed(
    val company: Company,
    val appVersion: VersionSeed,
    val branches: List<Branch>,
    val partners: List<Partner>,
    val users: List<User>,
)

class Company(val name: String, val currency: String, val subscriptionEnd: String)
class VersionSeed(val versionCode: Int, val versionName: String, val notes: String?, val mandatory: Boolean)

class Branch(
    val id: Int,
    val name: String,
    val businessType: String,
    val mode: String,
    val foodCostTarget: Double,
    val channels: List<EntryChannel>,
    val suppliers: List<EntryOption>,
    val employees: List<EntryOption>,
    val categories: List<EntryOption>,
    val accounts: List<EntryAccount>,
    val items: List<EntryOption>,
) {
    /** Card and online takings land here, and a Bank row without an account uses it. */
    val bankKey: String get() = accounts.firstOrNull { it.key != "cash" }?.key ?: "bank"
}

/** [shares] maps a branch id to the partner's share of that branch's net profit, in percent. */
class Partner(val id: Int, val name: String, val shares: Map<Int, Double>)

class User(
    val id: Int,
    val name: String,
    val email: String,
    var password: String,
    val role: String,
    val partnerId: Int?,
    val canViewReports: Boolean,
    val disabled: Boolean,
    val branches: List<Perm>,
)

class Perm(val id: Int, val canEnter: Boolean, val canViewReports: Boolean)

// Requests. Every field has a default, so Gson builds them through the no-argument constructor
// and a field the app leaves out keeps its default instead of becoming null.
data class LoginRequest(val email: String = "", val password: String = "")
data class ChangePasswordRequest(val currentPassword: String = "", val newPassword: String = "")
data class MonthCloseRequest(
    val branchId: Int = 0, val year: Int = 0, val month: Int = 0,
    val bankConfirmed: Boolean = false, val partnerConfirmed: Boolean = false, val onlineConfirmed: Boolean = false,
)
data class MonthReopenRequest(val branchId: Int = 0, val year: Int = 0, val month: Int = 0)
data class AskTurn(val role: String = "user", val text: String = "")
data class AskRequest(val question: String = "", val history: List<AskTurn> = emptyList())

data class DailyForm(
    val branchId: Int = 0,
    val date: String = "",
    val cashSaleEntered: Double? = null,
    val closingCashCounted: Double? = null,
    val notes: String? = null,
    val channelSales: List<ChannelSaleForm> = emptyList(),
    val purchases: List<PurchaseForm> = emptyList(),
    val expenses: List<ExpenseForm> = emptyList(),
    val salaries: List<SalaryForm> = emptyList(),
    val movements: List<MovementForm> = emptyList(),
)
data class ChannelSaleForm(val channelId: Int = 0, val amount: Double? = null)
data class PurchaseForm(
    val supplierId: Int? = null, val description: String? = null, val invoiceNo: String? = null,
    val mode: String = "Cash", val isCreditSettlement: Boolean = false, val amount: Double? = null,
    val itemId: Int? = null, val quantity: Double? = null, val account: String? = null,
    val attachmentPath: String? = null, val attachmentFileName: String? = null, val attachmentContentType: String? = null,
)
data class ExpenseForm(
    val categoryId: Int = 0, val description: String? = null, val mode: String = "Cash",
    val amount: Double? = null, val account: String? = null,
)
data class SalaryForm(
    val employeeId: Int = 0, val type: String = "Salary", val mode: String = "Cash",
    val amount: Double? = null, val remarks: String? = null, val account: String? = null,
)
data class MovementForm(
    val type: String = "BankDeposit", val partnerId: Int? = null, val mode: String = "Cash",
    val account: String? = null, val toAccount: String? = null, val amount: Double? = null,
    val remarks: String? = null, val from: String? = null, val to: String? = null,
)

// Responses.
data class ApiError(val code: String?, val message: String)
data class BranchDto(
    val id: Int, val name: String, val businessType: String, val isActive: Boolean,
    val canEnter: Boolean, val canViewReports: Boolean,
)
data class Me(
    val userId: Int, val name: String, val email: String, val role: String, val tenantName: String?,
    val currency: String, val partnerId: Int?, val canViewReports: Boolean, val subscriptionEnd: String?,
    val daysLeft: Int?, val branches: List<BranchDto>,
)
data class LoginResponse(val token: String, val expiresAt: String, val user: Me)
data class AppVersionInfo(val versionCode: Int, val versionName: String, val notes: String?, val url: String, val mandatory: Boolean)
data class EntryChannel(val id: Int, val name: String, val type: String, val commissionPercent: Double)
data class EntryOption(val id: Int, val name: String)
data class EntryAccount(val key: String, val name: String)
data class DailyContext(
    val branchId: Int, val branchName: String, val date: String, val today: String, val sheetId: Int?,
    val status: String, val locked: Boolean, val mode: String, val openingCash: Double, val openingBank: Double,
    val previousSheetDate: String?, val currency: String, val foodCostTarget: Double, val foodCostBaseline: Double?,
    val foodCostBasis: String, val channels: List<EntryChannel>, val suppliers: List<EntryOption>,
    val employees: List<EntryOption>, val categories: List<EntryOption>, val partners: List<EntryOption>,
    val accounts: List<EntryAccount>, val items: List<EntryOption>, val form: DailyForm,
)
data class SaveResult(val id: Int, val status: String)
data class MissingDay(val branchId: Int, val branch: String, val date: String)
data class DailySummary(
    val id: Int, val branchId: Int, val branch: String, val date: String, val status: String,
    val totalSales: Double, val cashSale: Double, val cardSales: Double, val onlineSales: Double,
    val purchasesPaid: Double, val creditPurchases: Double, val expenses: Double, val salaries: Double,
    val netProfit: Double?, val foodCostPercent: Double?, val closingCash: Double, val updatedBy: String?,
)
data class DailyList(val items: List<DailySummary>, val missing: List<MissingDay>, val currency: String)
data class FoodCostDay(
    val date: String, val percent: Double?, val baseline: Double?, val target: Double, val tone: String, val label: String,
)
data class DetailLine(
    val section: String, val title: String, val detail: String?, val mode: String, val amount: Double, val tone: String? = null,
)
data class DailyDetail(
    val id: Int, val branchId: Int, val branch: String, val date: String, val status: String, val mode: String,
    val currency: String, val openingCash: Double, val cashSaleEntered: Double?, val closingCashCounted: Double?,
    val expectedClosingCash: Double, val cashVariance: Double, val cashSale: Double, val cardSales: Double,
    val onlineSales: Double, val totalSales: Double, val purchasesPaid: Double, val creditPurchases: Double,
    val creditSettlements: Double, val expenses: Double, val salaries: Double, val commission: Double,
    val otherIncome: Double, val drawings: Double, val capital: Double, val bankDeposits: Double,
    val grossProfit: Double?, val netProfit: Double?, val closingCash: Double, val openingBank: Double,
    val closingBank: Double, val foodCost: FoodCostDay?, val notes: String?, val createdBy: String?,
    val updatedBy: String?, val updatedAt: String?, val lines: List<DetailLine>,
)
/** Only what this server fills; the app's own class defaults the guessed fields. */
data class BillScanResult(
    val attachmentPath: String, val attachmentFileName: String, val attachmentContentType: String, val warning: String?,
)
data class BranchSummary(
    val branchId: Int, val name: String, val sales: Double, val netProfit: Double, val foodCostPercent: Double?,
    val foodCostTarget: Double, val foodCostTone: String, val cashInHand: Double, val bankBalance: Double,
    val lastEntry: String?, val todayStatus: String,
)
data class TrendPoint(val label: String, val date: String, val sales: Double, val netProfit: Double, val foodCostPercent: Double?)
data class PartnerShare(
    val partnerId: Int, val name: String, val branches: String, val share: Double, val drawings: Double, val isMe: Boolean,
)
data class MyShare(
    val branchId: Int, val branch: String, val sharePercent: Double, val branchNetProfit: Double,
    val profitShare: Double, val drawings: Double, val capital: Double, val balance: Double,
)
data class RecentSheet(
    val id: Int, val branchId: Int, val branch: String, val date: String, val status: String,
    val totalSales: Double, val netProfit: Double, val by: String?, val at: String,
)
data class Dashboard(
    val currency: String, val from: String, val to: String, val branchIds: List<Int>,
    val totalSales: Double, val cashSales: Double, val cardSales: Double, val onlineSales: Double,
    val purchasesPaid: Double, val creditPurchases: Double, val expenses: Double, val salaries: Double,
    val commission: Double, val otherIncome: Double, val cashVariance: Double, val grossProfit: Double,
    val netProfit: Double, val drawings: Double, val cashInHand: Double, val bankBalance: Double,
    val creditOutstanding: Double, val foodCostPercent: Double?, val foodCostTarget: Double,
    val foodCostLatest: FoodCostDay?, val myShare: Double?, val daysEntered: Int, val daysMissing: Int,
    val drafts: Int, val branches: List<BranchSummary>, val trend: List<TrendPoint>,
    val partners: List<PartnerShare>, val myShares: List<MyShare>, val recent: List<RecentSheet>,
)
data class ReportInfo(val key: String, val title: String, val description: String, val usesGroupBy: Boolean, val icon: String)
data class ReportEntityOption(val value: String, val label: String)
data class ReportFilter(val label: String, val value: String)
data class ReportKpi(val label: String, val value: String, val tone: String? = null, val hint: String? = null)
data class ReportColumn(val header: String, val numeric: Boolean)
data class ReportRow(val cells: List<String>, val tone: String? = null, val bold: Boolean = false)
data class ReportTable(val title: String, val columns: List<ReportColumn>, val rows: List<ReportRow>, val total: ReportRow?)
data class ReportDocument(
    val key: String, val title: String, val subtitle: String, val company: String, val currency: String,
    val generatedAt: String, val filters: List<ReportFilter>, val kpis: List<ReportKpi>,
    val tables: List<ReportTable>, val notes: List<String>,
)
data class MonthCloseInfo(
    val closedAt: String, val closedBy: String?, val bankConfirmed: Boolean, val partnerConfirmed: Boolean,
    val onlineConfirmed: Boolean,
)
data class MonthCloseReadiness(
    val branchId: Int, val year: Int, val month: Int, val from: String, val to: String,
    val daysSubmitted: Int, val daysDraft: Int, val daysMissing: Int, val daysReady: Boolean,
    val channelsTotal: Int, val channelsReconciled: Int, val bankImports: Int, val bankUnmatchedLines: Int,
    val totalSales: Double, val grossProfit: Double, val netProfit: Double, val closingCash: Double,
    val closingBank: Double, val closed: MonthCloseInfo?,
)
data class PdfOffer(val key: String, val title: String, val from: String, val to: String, val branchIds: List<Int>?)
data class AskResponse(val answer: String, val pdf: PdfOffer?)
