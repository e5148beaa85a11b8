/*
 * Builds the voucher entry screens on one shared shell. The shell picks a branch the user may
 * enter for and a date, then loads that day's context through the view model. It hands the context
 * to a form from VoucherForms. The form's save callback applies a transform to the loaded
 * DailyForm and saves the result. A successful save bumps a reload counter, which re-runs the load
 * so the screen shows the stored sheet.
 */
package com.garsavik.app.ui

import android.app.DatePickerDialog
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.garsavik.app.data.DailyForm
import com.garsavik.app.data.Me
import java.time.LocalDate
import kotlinx.coroutines.launch

// Voucher / quick-entry screens. Each is an entry form backed by the daily sheet:
// load the branch+date context, let the operator fill one voucher's lines, then save.

internal fun num(s: String?) = s?.trim()?.toDoubleOrNull()

/** Ways to pay a purchase (Credit is paid later) and other payments, and the kinds of salary payment. */
internal val PURCHASE_MODES = listOf("Cash" to "Cash", "Bank" to "Bank", "Credit" to "Credit")
/**
 * Unlike PURCHASE_MODES, offers no Credit option.
 */
internal val PAY_MODES = listOf("Cash" to "Cash", "Bank" to "Bank")
internal val SALARY_TYPES = listOf("Salary" to "Salary", "Advance" to "Advance")

/**
 * Shared shell: a branch picker and date button around a voucher editor. [content] draws
 * the entry rows from the loaded [DailyContext]; its callback maps the loaded [DailyForm]
 * to the form to save and saves it into that day's sheet.
 */
@Composable
private fun VoucherShell(
    vm: AppViewModel,
    me: Me,
    title: String,
    hint: String,
    modifier: Modifier,
    content: @Composable (ctx: DailyContext, saving: Boolean, edit: (DailyForm.() -> DailyForm) -> Unit) -> Unit,
) {
    // Only branches with canEnter are offered; with none, branchId stays 0, the load effect does
    // nothing and the screen stays on the loading box.
    val entryBranches = me.branches.filter { it.canEnter }
    var branchId by remember { mutableStateOf(entryBranches.firstOrNull()?.id ?: 0) }
    // Held as ISO text from LocalDate.toString, which LocalDate.parse below reads back.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var state by remember { mutableStateOf<Load<DailyContext>>(Load.Loading) }
    // Bumping this counter is the only way to reload the same branch and date; the error retry and
    // a successful save both use it.
    var reload by remember { mutableIntStateOf(0) }
    var saving by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Changing the branch, date or reload count cancels any running load and starts a new one.
    // Setting Loading first hides the previous day's data until the new result arrives.
    LaunchedEffect(branchId, date, reload) {
        if (branchId != 0) { state = Load.Loading; state = vm.load { dailyContext(branchId, date) } }
    }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(hint, color = Muted, fontSize = 12.sp)
        SectionCard(title) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The picker appears only when there is a choice; a null selection keeps the
                // current branch.
                if (entryBranches.size > 1) Picker("Branch", entryBranches.map { it.id to it.name }, branchId,
                    { branchId = it ?: branchId }, Modifier.weight(1f))
                val d = LocalDate.parse(date)
                // DatePickerDialog counts months from zero, so picking March gives m = 2, stored
                // as month 3, and monthValue - 1 converts back. maxDate stops dates after today.
                OutlinedButton({ DatePickerDialog(context, { _, y, m, dd -> date = LocalDate.of(y, m + 1, dd).toString() },
                    d.year, d.monthValue - 1, d.dayOfMonth).apply { datePicker.maxDate = System.currentTimeMillis() }.show() }, Modifier.weight(1f)) { Text(Fmt.date(date)) }
            }
        }

        when (val s = state) {
            Load.Loading -> LoadingBox()
            is Load.Err -> ErrorBox(s.message) { reload++ }
            is Load.Ok -> {
                val ctx = s.data
                // The transform runs on ctx.form as last loaded, and saving turns true at once so
                // content can disable its save control while the request runs.
                content(ctx, saving) { transform ->
                    saving = true
                    val updated = transform(ctx.form)
                    scope.launch {
                        when (val r = vm.load { saveDaily(updated, false) }) {
                            is Load.Ok -> { Toast.makeText(context, "Saved to ${ctx.date}.", Toast.LENGTH_SHORT).show(); reload++ }
                            is Load.Err -> Toast.makeText(context, r.message, Toast.LENGTH_LONG).show()
                            // vm.load is not expected to return Loading here; it is ignored.
                            Load.Loading -> Unit
                        }
                        // Cleared after either outcome, so a failed save can be retried.
                        saving = false
                    }
                }
            }
        }
    }
}

@Composable
fun PurchaseVoucherScreen(vm: AppViewModel, me: Me, modifier: Modifier = Modifier) = VoucherShell(vm, me,
    "Purchase voucher", "One invoice: pick the supplier once, then list the items. Saved straight into that day's sheet.", modifier,
    VoucherForms.purchaseVoucher,
)

@Composable
fun ExpenseVoucherScreen(vm: AppViewModel, me: Me, modifier: Modifier = Modifier) = VoucherShell(vm, me,
    "Expense voucher", "One payment: pick the payment account once, then list the expense lines.", modifier,
    VoucherForms.expenseVoucher,
)

@Composable
fun PartnerCashScreen(vm: AppViewModel, me: Me, modifier: Modifier = Modifier) = VoucherShell(vm, me,
    "Partner cash in / out",
    "When the business is short on cash, a partner deposits. When there's spare cash, a partner draws it out.", modifier,
    VoucherForms.partnerCash,
)

/**
 * Like the other screens, this passes only its title, hint and form; the shell handles branch,
 * date, loading and saving.
 */
@Composable
fun PayrollPayScreen(vm: AppViewModel, me: Me, modifier: Modifier = Modifier) = VoucherShell(vm, me,
    "Pay salary",
    "Pick the employee and the account to pay from. See full balances in Reports → Payroll.", modifier,
    VoucherForms.salaryPayment,
)
