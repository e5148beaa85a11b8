package com.garsavik.app.ui

import android.app.DatePickerDialog
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.app.data.DailyContext
import com.garsavik.app.data.Me
import com.garsavik.app.data.MovementForm
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Only a transfer carries from/to accounts back from the server, so only it is edited as a contra
 * entry; a BankDeposit made contra would come back renamed as a transfer.
 */
internal fun isContra(type: String) = type == "AccountTransfer"

private val MOVE_TYPES = listOf(
    "AccountTransfer" to "Transfer", "PartnerDrawing" to "Drawing",
    "PartnerCapital" to "Capital", "OtherIncome" to "Other income",
)

/**
 * The full day sheet for one branch and date: sales, cash, purchases, expenses, salaries and
 * movements, with totals that follow every keystroke. A locked day only shows its totals.
 */
@Composable
fun DailyEntryScreen(
    vm: AppViewModel,
    me: Me,
    branchId: Int,
    date: String?,
    modifier: Modifier,
    onDirtyChange: (Boolean) -> Unit,
    onSaved: (Int) -> Unit,
    onOpenSheet: (Int) -> Unit,
) {
    val entryBranches = me.branches.filter { it.canEnter }
    val branch = remember(branchId) { mutableIntStateOf(branchId) }
    val day = remember(date) { mutableStateOf(date ?: LocalDate.now().toString()) }
    var state by remember { mutableStateOf<Load<DailyContext>>(Load.Loading) }
    var reload by remember { mutableIntStateOf(0) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var scanRow by remember { mutableStateOf<PurchaseRow?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    LaunchedEffect(branch.intValue, day.value, reload) {
        state = Load.Loading; error = null
        state = vm.load { loadDailyContext(this, branch, day) }
    }
    val ctx = (state as? Load.Ok)?.data
    // A fresh editor per loaded context, so a reload or a new day drops stale edits.
    val editor = remember(ctx) { ctx?.let(::Editor) }
    // Scan warnings stay under the row they belong to until the editor is replaced.
    val scanNotes = remember(editor) { mutableStateMapOf<PurchaseRow, String>() }
    // Reading the form here makes every edit recompose this, so the flag follows the typing.
    val dirty = editor != null && !editor.ctx.locked && editor.form() != editor.initial
    LaunchedEffect(dirty) { onDirtyChange(dirty) }

    val pickBill = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val row = scanRow ?: return@rememberLauncherForActivityResult
        val ed = editor ?: return@rememberLauncherForActivityResult
        if (uri == null) { scanRow = null; return@rememberLauncherForActivityResult }
        scope.launch {
            // Reading the file inside load turns an unreadable pick into an ordinary error.
            val r = vm.load { uploadBillScan(this, ed.ctx.branchId, withContext(Dispatchers.IO) { billPart(context, uri) }) }
            when (r) {
                is Load.Ok -> {
                    val s = r.data
                    row.attachmentPath = s.attachmentPath
                    row.attachmentFileName = s.attachmentFileName
                    row.attachmentContentType = s.attachmentContentType
                    s.supplierId?.let { id ->
                        if (ed.supplierOptions.none { it.first == id })
                            ed.supplierOptions.add(id to (s.supplierNameGuess ?: "New supplier"))
                        row.supplierId = id
                    }
                    s.amount?.let { row.amount = txt(it) }
                    s.invoiceNo?.let { row.invoiceNo = it }
                    s.description?.let { row.description = it }
                    if (s.warning != null) scanNotes[row] = s.warning else scanNotes.remove(row)
                }
                is Load.Err -> Toast.makeText(context, r.message, Toast.LENGTH_LONG).show()
                Load.Loading -> Unit
            }
            scanRow = null
        }
    }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (entryBranches.size > 1) Picker("Branch", entryBranches.map { it.id to it.name }, branch.intValue,
                { branch.intValue = it ?: branch.intValue }, Modifier.weight(1f))
            val d = LocalDate.parse(day.value)
            // The platform picker counts months from 0; maxDate keeps future days out.
            OutlinedButton({ DatePickerDialog(context, { _, y, m, dd -> day.value = LocalDate.of(y, m + 1, dd).toString() },
                d.year, d.monthValue - 1, d.dayOfMonth).apply { datePicker.maxDate = System.currentTimeMillis() }.show() },
                Modifier.weight(1f)) { Text(Fmt.date(day.value)) }
            ctx?.let { StatusBadge(it.status, if (it.status == "Submitted") "good" else "warn") }
        }
        val ed = editor
        when (val s = state) {
            Load.Loading -> LoadingBox()
            is Load.Err -> ErrorBox(s.message) { reload++ }
            is Load.Ok -> if (ed != null && s.data.locked) {
                Text("This sheet is locked, so it can no longer be changed here.", color = Warn)
                TotalsCard(totals(ed, s.data), s.data)
                s.data.sheetId?.let { id ->
                    Button({ onOpenSheet(id) }, Modifier.fillMaxWidth()) { Text("Open sheet") }
                }
            } else if (ed != null) {
                EntryForm(ed, scanNotes, scanning = scanRow, onScan = { row ->
                    scanRow = row; pickBill.launch(arrayOf("image/*", "application/pdf"))
                }, onOpen = { row ->
                    row.attachmentPath?.let { p -> scope.launch { openBillAttachment(context, vm, p, row) } }
                })
                TotalsCard(totals(ed, s.data), s.data)
                error?.let { Text(it, color = Bad) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(false to "Save draft", true to "Submit").forEach { (submit, label) ->
                        Button({
                            saving = true; error = null
                            scope.launch {
                                when (val r = vm.load { saveDailyEntry(this, ed.form(), submit) }) {
                                    is Load.Ok -> onSaved(r.data.id)
                                    is Load.Err -> error = r.message
                                    Load.Loading -> Unit
                                }
                                saving = false
                            }
                        }, Modifier.weight(1f), enabled = !saving && scanRow == null) { Text(label) }
                    }
                }
            }
        }
    }
}

/** The chosen document as the "file" part of the scan upload. */
private fun billPart(context: Context, uri: Uri): MultipartBody.Part {
    val cr = context.contentResolver
    val name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "bill"
    val type = cr.getType(uri) ?: "application/octet-stream"
    val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Could not read the file.")
    return MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(type.toMediaTypeOrNull()))
}

@Composable
private fun EntryForm(
    ed: Editor,
    scanNotes: Map<PurchaseRow, String>,
    scanning: PurchaseRow?,
    onScan: (PurchaseRow) -> Unit,
    onOpen: (PurchaseRow) -> Unit,
) {
    val ctx = ed.ctx
    val full = Modifier.fillMaxWidth()
    val accounts = ctx.accounts.map { it.key to it.name }
    val banks = ctx.accounts.filter { it.key != "cash" }.map { it.key to it.name }
    SectionCard("Sales") {
        ctx.channels.forEach { c -> AmountField(c.name, ed.sales[c.id].orEmpty(), { ed.sales[c.id] = it }, full) }
    }
    SectionCard("Cash") {
        LineItem("Opening cash", Fmt.money(ctx.openingCash), ctx.previousSheetDate?.let { "From ${Fmt.date(it)}" })
        LineItem("Opening bank", Fmt.money(ctx.openingBank))
        if (ctx.mode == "EnterCashSale") AmountField("Cash sale", ed.cashSale, { ed.cashSale = it }, full)
        AmountField("Closing cash counted", ed.counted, { ed.counted = it }, full)
    }
    SectionCard("Purchases") {
        ed.purchases.forEachIndexed { i, p -> key(p) {
            RowBox("Purchase ${i + 1}", { ed.purchases.remove(p) }) {
                Picker("Supplier", ed.supplierOptions, p.supplierId, { p.supplierId = it }, full, "No supplier")
                Picker("Item", ed.itemOptions, p.itemId, { p.itemId = it }, full, "No item")
                if (p.itemId != null) AmountField("Quantity", p.quantity, { p.quantity = it }, full)
                TextInput("Description", p.description, { p.description = it }, full)
                TextInput("Invoice no.", p.invoiceNo, { p.invoiceNo = it }, full)
                Chips(PURCHASE_MODES, p.mode) { p.mode = it }
                if (p.mode != "Credit") Row(Modifier.toggleable(p.settlement) { p.settlement = it },
                    verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(p.settlement, null); Text("Credit settlement")
                }
                if (p.mode == "Bank") Picker("Account", banks, p.account, { p.account = it ?: "bank" }, full)
                AmountField("Amount", p.amount, { p.amount = it }, full)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ onScan(p) }, enabled = scanning == null) {
                        Text(if (scanning == p) "Scanning…" else "Scan bill")
                    }
                    if (p.attachmentPath != null) OutlinedButton({ onOpen(p) }) { Text("Open bill") }
                }
                scanNotes[p]?.let { Text(it, color = Warn, fontSize = 12.sp) }
            }
        } }
        AddButton("Purchase") { ed.purchases.add(PurchaseRow()) }
    }
    SectionCard("Expenses") {
        ed.expenses.forEachIndexed { i, e -> key(e) {
            RowBox("Expense ${i + 1}", { ed.expenses.remove(e) }) {
                Picker("Category", ctx.categories.map { it.id to it.name }, e.categoryId.takeIf { it != 0 },
                    { e.categoryId = it ?: 0 }, full)
                TextInput("Description", e.description, { e.description = it }, full)
                Chips(PAY_MODES, e.mode) { e.mode = it }
                if (e.mode == "Bank") Picker("Account", banks, e.account, { e.account = it ?: "bank" }, full)
                AmountField("Amount", e.amount, { e.amount = it }, full)
            }
        } }
        AddButton("Expense") { ed.expenses.add(ExpenseRow()) }
    }
    SectionCard("Salaries") {
        ed.salaries.forEachIndexed { i, s -> key(s) {
            RowBox("Salary ${i + 1}", { ed.salaries.remove(s) }) {
                Picker("Employee", ctx.employees.map { it.id to it.name }, s.employeeId.takeIf { it != 0 },
                    { s.employeeId = it ?: 0 }, full)
                Chips(SALARY_TYPES, s.type) { s.type = it }
                Chips(PAY_MODES, s.mode) { s.mode = it }
                if (s.mode == "Bank") Picker("Account", banks, s.account, { s.account = it ?: "bank" }, full)
                AmountField("Amount", s.amount, { s.amount = it }, full)
                TextInput("Remarks", s.remarks, { s.remarks = it }, full)
            }
        } }
        AddButton("Salary") { ed.salaries.add(SalaryRow()) }
    }
    SectionCard("Movements") {
        ed.movements.forEachIndexed { i, m -> key(m) {
            RowBox("Movement ${i + 1}", { ed.movements.remove(m) }) {
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    Chips(MOVE_TYPES, m.type) {
                        m.type = it
                        // A row loaded as another type has no destination yet.
                        if (isContra(it) && m.toAccount == null) m.toAccount = banks.firstOrNull()?.first ?: "bank"
                    }
                }
                if (isContra(m.type)) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Picker("From", accounts, m.account, { m.account = it ?: "cash" }, Modifier.weight(1f))
                    Picker("To", accounts, m.toAccount, { m.toAccount = it }, Modifier.weight(1f))
                } else {
                    if (m.needsPartner) Picker("Partner", ctx.partners.map { it.id to it.name }, m.partnerId,
                        { m.partnerId = it }, full)
                    Picker(if (m.needsPartner) "Via" else "Account", accounts, m.account, { m.account = it ?: "cash" }, full)
                }
                AmountField("Amount", m.amount, { m.amount = it }, full)
                TextInput("Remarks", m.remarks, { m.remarks = it }, full)
            }
        } }
        AddButton("Movement") { ed.movements.add(MovementRow(MovementForm(type = "AccountTransfer"))) }
    }
    SectionCard("Notes") { TextInput("Notes", ed.notes, { ed.notes = it }, full) }
}

@Composable
private fun TotalsCard(t: Totals, ctx: DailyContext) {
    val money = Fmt::money
    val over = t.foodCost != null && ctx.foodCostTarget > 0 && t.foodCost > ctx.foodCostTarget
    KpiGrid(listOf(
        { mod -> Kpi("Total sale", money(t.total), mod, "Cash ${money(t.cashSale)}") },
        { mod -> Kpi("Net", money(t.net), mod, null, if (t.net < 0) "bad" else "good") },
        { mod -> Kpi("Food cost", Fmt.pct(t.foodCost), mod, "Target ${Fmt.pct(ctx.foodCostTarget)}", if (over) "bad" else t.foodCost?.let { "good" }) },
        { mod -> Kpi("Closing cash", money(t.closingCash), mod, "Bank ${money(t.closingBank)}") },
    ))
    SectionCard("Totals") {
        LineItem("Cash sale", money(t.cashSale))
        LineItem("Card", money(t.card))
        LineItem("Online", money(t.online))
        LineItem("Total sale", money(t.total), bold = true)
        LineItem("Purchases paid", money(t.paid))
        LineItem("Credit purchases (memo)", money(t.credit), color = Muted)
        LineItem("Expenses", money(t.expenses))
        LineItem("Salaries", money(t.salaries))
        LineItem("Commission", money(t.commission))
        LineItem("Other income", money(t.other))
        LineItem("Partner drawings", money(t.withdrawals))
        if (ctx.mode == "EnterCashSale") LineItem("Short / excess", money(t.variance), color = if (t.variance < 0) Bad else Muted)
        HorizontalDivider()
        LineItem("Closing cash", money(t.closingCash), bold = true)
        LineItem("Closing bank", money(t.closingBank))
        LineItem("Net", money(t.net), color = if (t.net < 0) Bad else Good, bold = true)
        Text("Amounts in ${ctx.currency}", color = Muted, fontSize = 12.sp)
    }
}

/**
 * The day's figures from what is typed so far. Money is split by account: the key "cash" is the
 * till and any other key a bank, so transfers between two banks cancel out.
 */
private fun totals(ed: Editor, ctx: DailyContext): Totals {
    val f = ed.form()
    var cashIn = 0.0; var cashOut = 0.0; var bankIn = 0.0; var bankOut = 0.0
    fun into(account: String?, a: Double) { if (account == "cash") cashIn += a else if (account != null) bankIn += a }
    fun out(account: String?, a: Double) { if (account == "cash") cashOut += a else if (account != null) bankOut += a }
    fun byMode(mode: String) = if (mode == "Cash") "cash" else "bank"
    f.purchases.filter { it.mode != "Credit" }.forEach { out(byMode(it.mode), it.amount ?: 0.0) }
    f.expenses.forEach { out(byMode(it.mode), it.amount ?: 0.0) }
    f.salaries.forEach { out(byMode(it.mode), it.amount ?: 0.0) }
    f.movements.forEach { m ->
        val a = m.amount ?: 0.0
        when (m.type) {
            "AccountTransfer" -> { out(m.account, a); into(m.toAccount, a) }
            "BankDeposit" -> { out("cash", a); into("bank", a) }
            "PartnerDrawing" -> out(m.account, a)
            else -> into(m.account, a)
        }
    }
    val sale = { id: Int -> num(ed.sales[id]) ?: 0.0 }
    val card = ctx.channels.filter { it.type == "Card" }.sumOf { sale(it.id) }
    val online = ctx.channels.filter { it.type != "Card" }.sumOf { sale(it.id) }
    val commission = ctx.channels.sumOf { sale(it.id) * it.commissionPercent / 100 }
    val counted = f.closingCashCounted
    // Counting the till instead of entering the sale: the sale is whatever the count leaves over.
    val cashSale = if (ctx.mode == "EnterCashSale") f.cashSaleEntered ?: 0.0
        else counted?.let { it - ctx.openingCash + cashOut - cashIn } ?: 0.0
    val expected = ctx.openingCash + cashSale + cashIn - cashOut
    val total = cashSale + card + online
    val paid = f.purchases.filter { it.mode != "Credit" }.sumOf { it.amount ?: 0.0 }
    val expenses = f.expenses.sumOf { it.amount ?: 0.0 }
    val salaries = f.salaries.sumOf { it.amount ?: 0.0 }
    val other = f.movements.filter { it.type == "OtherIncome" }.sumOf { it.amount ?: 0.0 }
    return Totals(
        cashSale = cashSale, card = card, online = online, total = total,
        paid = paid,
        credit = f.purchases.filter { it.mode == "Credit" }.sumOf { it.amount ?: 0.0 },
        expenses = expenses, salaries = salaries, commission = commission, other = other,
        variance = if (ctx.mode == "EnterCashSale" && counted != null) counted - expected else 0.0,
        net = total - paid - expenses - salaries - commission + other,
        closingCash = counted ?: expected,
        closingBank = ctx.openingBank + card + online - commission + bankIn - bankOut,
        foodCost = if (total > 0) paid / total * 100 else null,
        withdrawals = f.movements.filter { it.type == "PartnerDrawing" }.sumOf { it.amount ?: 0.0 },
    )
}
