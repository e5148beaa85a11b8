/*
 * Robolectric UI tests that open each voucher screen from the drawer against a FakeServer and
 * check what the app posts when the voucher is saved. launch() registers the daily context and
 * save routes, seeds a signed-in session and only then starts MainActivity. open() launches on its
 * first call and checks that the save button starts disabled. save() clicks, reads back the posted
 * DailyForm and waits for the success toast. Each test then expects `had` with only its own
 * section extended.
 */
package com.garsavik.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.garsavik.app.data.*
import java.time.LocalDate
import org.junit.After
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 16-19: the four vouchers, each saved into today's sheet after what the sheet already holds. */
@RunWith(RobolectricTestRunner::class)
class VoucherTest {
    /**
     * An empty rule launches no activity, so ActivityScenario in launch() starts it and the rule
     * only reads the compose tree.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh server with no
     * recorded requests.
     */
    private val fake = FakeServer()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val today = LocalDate.now().toString()
    /**
     * One existing row in each of the four sections. The assertions compare the whole form, so
     * they also prove that the other sections are untouched and that existing rows stay ahead of
     * the new ones.
     */
    private val had = DailyForm(1, today, purchases = listOf(PurchaseForm(5, amount = 40.0)),
        expenses = listOf(ExpenseForm(3, amount = 9.0)), salaries = listOf(SalaryForm(9, amount = 100.0)),
        movements = listOf(MovementForm("PartnerDrawing", 7, account = "cash", amount = 60.0)))

    @After fun tearDown() { scenario?.close(); fake.server.shutdown() }

    private fun launch(form: DailyForm) {
        // The ids offered here (supplier 5, categories 3 and 4, partner 7, employee 9, accounts
        // cash, bank and bank2) are the ids the tests expect in the posted rows.
        fake.json("api/daily/context", DailyContext(1, "Downtown", today, today, 12, "Draft", form = form,
            suppliers = listOf(EntryOption(5, "Fresh Farms")), categories = listOf(EntryOption(3, "Gas"), EntryOption(4, "Rent")),
            partners = listOf(EntryOption(7, "Sam Partner")), employees = listOf(EntryOption(9, "Ravi Cook")),
            accounts = listOf(EntryAccount("cash", "Cash"), EntryAccount("bank", "Main bank"), EntryAccount("bank2", "Reserve bank"))))
        fake.json("api/daily", SaveResult(12, "Draft"))
        // The session must be stored before launch, because the activity reads it when it starts.
        seedSession(fake.url)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Opens the voucher from the drawer; its [save] button starts disabled. */
    private fun open(voucher: String, save: String, form: DailyForm = had) {
        // Only the first call launches, so the form argument has no effect once the activity is
        // running.
        if (scenario == null) launch(form)
        rule.click("☰")
        rule.click(voucher)
        rule.waitForText(save).assertIsNotEnabled()
    }

    private fun save(button: String): DailyForm {
        // Checking enabled first makes a wrong button state fail here, not as a missing post.
        rule.onNodeWithText(button).assertIsEnabled()
        rule.click(button)
        val form = rule.posted(fake)
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Saved to $today." }
        return form
    }

    @Test fun purchaseVoucherAppendsItsLines() {
        open("Purchase voucher", "Save voucher")
        rule.pick("Supplier", "Fresh Farms")
        rule.type("Invoice #", "INV-7")
        rule.type("Description", "Tomatoes")
        // The amount is still empty, so supplier, invoice and description alone keep saving
        // disabled.
        rule.onNodeWithText("Save voucher").assertIsNotEnabled()
        rule.type("Amount", "30")
        rule.click("+ Add line")
        // Index 1 is the field on the second line, added by "+ Add line".
        rule.type("Description", "Onions", 1)
        rule.type("Amount", "12.5", 1)
        val f = save("Save voucher")
        // The line defaults to Bank from the "bank" account, since no mode is picked. The second
        // line repeats the supplier and invoice and differs only in description and amount.
        val line = PurchaseForm(5, "Tomatoes", "INV-7", "Bank", amount = 30.0, account = "bank")
        assertEquals(had.copy(purchases = had.purchases + line + line.copy(description = "Onions", amount = 12.5)), f)
    }

    @Test fun expenseVoucherAppendsItsLines() {
        open("Expense voucher", "Save voucher")
        rule.type("Amount", "15")
        rule.onNodeWithText("Save voucher").assertIsNotEnabled() // an amount with no category is not enough
        rule.pick("Category", "Gas")
        rule.click("+ Add line")
        rule.pick("Category", "Rent", 1)
        rule.type("Description", "March", 1)
        rule.type("Amount", "200", 1)
        val f = save("Save voucher")
        // The first line has a null description because none was typed.
        val added = listOf(ExpenseForm(3, null, "Bank", 15.0, "bank"), ExpenseForm(4, "March", "Bank", 200.0, "bank"))
        assertEquals(had.copy(expenses = had.expenses + added), f)
    }

    @Test fun partnerCashInAppendsACapitalMovement() {
        open("Partner cash in/out", "Save")
        rule.pick("Partner", "Sam Partner")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.type("Amount", "500")
        val f = save("Save")
        // Cash in defaults to PartnerCapital, paid in Cash to the "cash" account.
        assertEquals(had.copy(movements = had.movements + MovementForm("PartnerCapital", 7, "Cash", "cash", null, 500.0)), f)
    }

    @Test fun paySalaryFromTheBankAppendsASalary() {
        open("Pay salary", "Pay")
        rule.pick("Employee", "Ravi Cook")
        rule.pick("Pay from", "Reserve bank")
        // Employee and account alone still leave Pay disabled until an amount is typed.
        rule.onNodeWithText("Pay").assertIsNotEnabled()
        rule.type("Amount", "1200")
        val f = save("Pay")
        // Picking "Reserve bank" shows up as account "bank2", and the type defaults to "Salary".
        assertEquals(had.copy(salaries = had.salaries + SalaryForm(9, "Salary", "Bank", 1200.0, null, "bank2")), f)
    }
}
