/*
 * Four form builders share one shape: each takes the day's DailyContext, a flag for a save in
 * progress, and a save callback that applies a DailyForm transform. Each keeps its input state
 * with remember keyed on branch and date, lays it out in SectionCards, and converts it to form
 * records only when the button is pressed. The click appends those records to the matching
 * DailyForm list (purchases, expenses, movements or salaries) by passing a copy lambda to save.
 * While saving is true, every button is disabled and shows a progress label.
 */
package com.garsavik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.app.data.DailyContext
import com.garsavik.app.data.DailyForm
import com.garsavik.app.data.ExpenseForm
import com.garsavik.app.data.MovementForm
import com.garsavik.app.data.PurchaseForm
import com.garsavik.app.data.SalaryForm

/**
 * All members have the same lambda type, so a caller can keep them in one collection and invoke
 * whichever form is chosen with the same three arguments.
 */
internal object VoucherForms {

    // Purchase voucher: one supplier, several item lines.
    internal val purchaseVoucher: @Composable (DailyContext, Boolean, (DailyForm.() -> DailyForm) -> Unit) -> Unit =
        { ctx, saving, save ->
            val suppliers = ctx.suppliers.map { it.id to it.name }
            val items = ctx.items.map { it.id to it.name }
            val bankAccounts = ctx.accounts.filter { it.key != "cash" }.map { it.key to it.name }
            // Form state starts over whenever the branch or date changes.
            var supplierId by remember(ctx.branchId, ctx.date) { mutableStateOf<Int?>(null) }
            var invoiceNo by remember(ctx.branchId, ctx.date) { mutableStateOf("") }
            var mode by remember(ctx.branchId, ctx.date) { mutableStateOf("Bank") }
            var account by remember(ctx.branchId, ctx.date) { mutableStateOf("bank") }
            val lines = remember(ctx.branchId, ctx.date) { mutableStateListOf(VoucherLine()) }

            SectionCard("Voucher details") {
                // A supplier is optional here: supplierId may stay null and still reach
                // PurchaseForm, and the save button does not check it.
                Picker("Supplier", suppliers, supplierId, { supplierId = it }, Modifier.fillMaxWidth(), "No supplier")
                TextInput("Invoice #", invoiceNo, { invoiceNo = it }, Modifier.fillMaxWidth())
                Chips(PURCHASE_MODES, mode, { mode = it })
                // The account picker appears only when there are two or more non-cash accounts.
                // With fewer, account keeps its default "bank".
                if (mode == "Bank" && bankAccounts.size > 1) {
                    // Clearing the picker sets account back to "bank" instead of null, so a
                    // Bank-mode purchase always carries an account key.
                    Picker("Account", bankAccounts, account, { account = it ?: "bank" }, Modifier.fillMaxWidth())
                }
            }
            SectionCard("Items") {
                // Each RowBox removes by the index from this pass, and the list is a snapshot
                // state list, so a removal recomposes and renumbers the remaining lines.
                lines.forEachIndexed { i, line ->
                    RowBox("Line ${i + 1}", { lines.removeAt(i) }) {
                        // Choosing an item links the line to stock. It also reveals the quantity
                        // field below.
                        Picker(
                            "Item (optional, for stock)",
                            items,
                            line.itemId,
                            { line.itemId = it },
                            Modifier.fillMaxWidth(),
                            "No item",
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextInput("Description", line.description, { line.description = it }, Modifier.weight(1f))
                            // Qty is shown only for item lines. On save, quantity is sent only
                            // when itemId is set, so a typed quantity is dropped if the item is
                            // later cleared.
                            if (line.itemId != null) {
                                AmountField("Qty", line.quantity, { line.quantity = it }, Modifier.weight(0.5f))
                            }
                            AmountField("Amount", line.amount, { line.amount = it }, Modifier.weight(0.7f))
                        }
                    }
                }
                // New lines start from a fresh VoucherLine. Blank lines are harmless because the
                // save step skips them.
                AddButton("Add line") { lines.add(VoucherLine()) }
            }
            Button(
                onClick = {
                    val newPurchases = lines.mapNotNull { line ->
                        val amount = num(line.amount)?.takeIf { it > 0 } ?: return@mapNotNull null
                        // Only lines with a positive parsed amount become purchases. For example,
                        // amounts "500", "" and "0" yield one PurchaseForm. Invoice number and
                        // mode are copied onto every line, and account is passed only in Bank
                        // mode.
                        PurchaseForm(
                            supplierId,
                            line.description.ifBlank { null },
                            invoiceNo.ifBlank { null },
                            mode,
                            false,
                            amount,
                            line.itemId,
                            line.itemId?.let { num(line.quantity) },
                            if (mode == "Bank") account else null,
                        )
                    }
                    save { copy(purchases = purchases + newPurchases) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving && lines.any { (num(it.amount) ?: 0.0) > 0 },
            ) {
                // The same button stays visible during a save. It is disabled and shows an
                // ellipsis label until saving turns false.
                Text(if (saving) "Saving\u2026" else "Save voucher")
            }
        }

    // Expense voucher: several category lines paid the same way.
    internal val expenseVoucher: @Composable (DailyContext, Boolean, (DailyForm.() -> DailyForm) -> Unit) -> Unit =
        { ctx, saving, save ->
            val cats = ctx.categories.map { it.id to it.name }
            val bankAccounts = ctx.accounts.filter { it.key != "cash" }.map { it.key to it.name }
            var mode by remember(ctx.branchId, ctx.date) { mutableStateOf("Bank") }
            var account by remember(ctx.branchId, ctx.date) { mutableStateOf("bank") }
            val lines = remember(ctx.branchId, ctx.date) { mutableStateListOf(ExpenseLine()) }

            SectionCard("Voucher details") {
                // Mode starts as "Bank", and account starts as "bank", so a voucher saved without
                // touching either goes to that account.
                Chips(PAY_MODES, mode, { mode = it })
                if (mode == "Bank" && bankAccounts.size > 1) {
                    // As in the purchase form, this picker only shows with more than one non-cash
                    // account, and clearing it falls back to "bank".
                    Picker("Account", bankAccounts, account, { account = it ?: "bank" }, Modifier.fillMaxWidth())
                }
            }
            SectionCard("Expense lines") {
                // Lines are edited in place through their mutable fields, and removal by index
                // renumbers the labels on the next pass.
                lines.forEachIndexed { i, line ->
                    RowBox("Line ${i + 1}", { lines.removeAt(i) }) {
                        // A category id of 0 means none is chosen yet.
                        Picker(
                            "Category",
                            cats,
                            line.categoryId.takeIf { it != 0 },
                            { line.categoryId = it ?: 0 },
                            Modifier.fillMaxWidth(),
                        )
                        // Expense lines have no quantity. Each line carries just a description and
                        // an amount under its category.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextInput("Description", line.description, { line.description = it }, Modifier.weight(1f))
                            AmountField("Amount", line.amount, { line.amount = it }, Modifier.weight(0.7f))
                        }
                    }
                }
                // New lines start with category 0, the "none chosen" marker, so they are skipped
                // on save until a category is picked.
                AddButton("Add line") { lines.add(ExpenseLine()) }
            }
            Button(
                onClick = {
                    val newExpenses = lines.mapNotNull { line ->
                        val amount = num(line.amount)?.takeIf { it > 0 } ?: return@mapNotNull null
                        // A line needs both a positive amount and a non-zero category. For
                        // example, {cat 3, "120"}, {cat 0, "50"} and {cat 4, ""} save only the
                        // first. The button's enabled check uses the same two tests, so at least
                        // one line survives.
                        if (line.categoryId == 0) {
                            null
                        } else {
                            // Mode is shared by all lines, and the account key is attached only
                            // when mode is "Bank".
                            ExpenseForm(
                                line.categoryId,
                                line.description.ifBlank { null },
                                mode,
                                amount,
                                if (mode == "Bank") account else null,
                            )
                        }
                    }
                    save { copy(expenses = expenses + newExpenses) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving && lines.any { it.categoryId != 0 && (num(it.amount) ?: 0.0) > 0 },
            ) {
                Text(if (saving) "Saving\u2026" else "Save voucher")
            }
        }

    // Partner capital in or drawing out.
    internal val partnerCash: @Composable (DailyContext, Boolean, (DailyForm.() -> DailyForm) -> Unit) -> Unit =
        { ctx, saving, save ->
            var partnerId by remember(ctx.branchId, ctx.date) { mutableStateOf<Int?>(null) }
            var directionIn by remember(ctx.branchId, ctx.date) { mutableStateOf(true) }
            var account by remember(ctx.branchId, ctx.date) { mutableStateOf("cash") }
            var amount by remember(ctx.branchId, ctx.date) { mutableStateOf("") }
            var remarks by remember(ctx.branchId, ctx.date) { mutableStateOf("") }
            val accounts = ctx.accounts.map { it.key to it.name }

            SectionCard("Details") {
                // The two chip keys map onto a boolean. "in" saves a PartnerCapital movement, and
                // "out" saves a PartnerDrawing.
                Chips(
                    listOf("in" to "Partner pays in", "out" to "Partner takes out"),
                    if (directionIn) "in" else "out",
                    { directionIn = it == "in" },
                )
                // A partner is required: the button stays disabled while partnerId is null.
                Picker(
                    "Partner",
                    ctx.partners.map { it.id to it.name },
                    partnerId,
                    { partnerId = it },
                    Modifier.fillMaxWidth(),
                )
                // Any account may be chosen, including cash. The key "cash" sets the movement's
                // mode to "Cash", and every other key sets it to "Bank". Clearing the picker falls
                // back to "cash".
                Picker("Via", accounts, account, { account = it ?: "cash" }, Modifier.fillMaxWidth())
                // The amount stays text until save, where it is parsed with num. The button needs
                // the parsed value to be positive, so blank or zero input cannot be saved.
                AmountField("Amount", amount, { amount = it }, Modifier.fillMaxWidth())
                TextInput("Remarks", remarks, { remarks = it }, Modifier.fillMaxWidth())
            }
            Button(
                onClick = {
                    val movement = MovementForm(
                        if (directionIn) "PartnerCapital" else "PartnerDrawing",
                        partnerId,
                        if (account == "cash") "Cash" else "Bank",
                        account,
                        null,
                        num(amount),
                        remarks.ifBlank { null },
                    )
                    save { copy(movements = movements + movement) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving && partnerId != null && (num(amount) ?: 0.0) > 0,
            ) {
                // Each press appends one movement, so pressing again after a save adds a duplicate
                // entry.
                Text(if (saving) "Saving\u2026" else "Save")
            }
        }

    // Salary or advance paid to an employee.
    internal val salaryPayment: @Composable (DailyContext, Boolean, (DailyForm.() -> DailyForm) -> Unit) -> Unit =
        { ctx, saving, save ->
            val emps = ctx.employees.map { it.id to it.name }
            val accounts = ctx.accounts.map { it.key to it.name }
            var employeeId by remember(ctx.branchId, ctx.date) { mutableStateOf<Int?>(null) }
            var type by remember(ctx.branchId, ctx.date) { mutableStateOf("Salary") }
            var account by remember(ctx.branchId, ctx.date) { mutableStateOf("bank") }
            var amount by remember(ctx.branchId, ctx.date) { mutableStateOf("") }
            var remarks by remember(ctx.branchId, ctx.date) { mutableStateOf("") }

            if (emps.isEmpty()) {
                // This notice does not block the form. With no employees the picker has nothing to
                // offer, so employeeId stays null and the button stays disabled.
                Text("No employees for this branch yet.", color = Muted, fontSize = 13.sp)
            }
            SectionCard("Payment") {
                // Because the button requires a chosen employee, the "?: 0" fallback in SalaryForm
                // is not reached through this button.
                Picker("Employee", emps, employeeId, { employeeId = it }, Modifier.fillMaxWidth())
                // The selected SALARY_TYPES key is passed through unchanged as the salary type.
                Chips(SALARY_TYPES, type, { type = it })
                // The default here is "bank", whereas partnerCash defaults to "cash". Picking
                // "cash" gives mode "Cash" and no account key, while any other key gives mode
                // "Bank" with that key.
                Picker("Pay from", accounts, account, { account = it ?: "bank" }, Modifier.fillMaxWidth())
                AmountField("Amount", amount, { amount = it }, Modifier.fillMaxWidth())
                TextInput("Remarks", remarks, { remarks = it }, Modifier.fillMaxWidth())
            }
            Button(
                onClick = {
                    val salary = SalaryForm(
                        employeeId ?: 0,
                        type,
                        if (account == "cash") "Cash" else "Bank",
                        num(amount),
                        remarks.ifBlank { null },
                        if (account != "cash") account else null,
                    )
                    save { copy(salaries = salaries + salary) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving && employeeId != null && (num(amount) ?: 0.0) > 0,
            ) {
                // The label reads "Pay" because each press appends a single SalaryForm for the
                // chosen employee.
                Text(if (saving) "Saving\u2026" else "Pay")
            }
        }
}
