/*
 * Runs Robolectric UI tests for the daily-entry screens, driving MainActivity with a Compose test
 * rule against a FakeServer. Each test registers canned replies for API paths, seeds a session,
 * launches the activity and taps elements by their visible text. It then checks the text shown and
 * the requests the fake received. The extension helpers wrap the steps that repeat: typing into a
 * labelled field, choosing from a drop-down, and decoding the last posted day form so tests can
 * compare whole forms. tearDown closes the activity and shuts down the mock server after each
 * test.
 */
package com.garsavik.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garsavik.app.data.*
import com.google.gson.Gson
import java.time.LocalDate
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Waits for the label to appear before acting on it. index selects among fields that share a
 * label, such as several "Amount" fields.
 */
fun ComposeTestRule.type(label: String, text: String, index: Int = 0) {
    waitForText(label)
    onAllNodesWithText(label)[index].performScrollTo().performTextInput(text)
}

/** Opens the drop-down labelled [label] and chooses [option]. */
fun ComposeTestRule.pick(label: String, option: String, index: Int = 0) {
    waitForText(label)
    onAllNodesWithText(label)[index].performScrollTo().performClick()
    click(option)
}

/** The last day form posted to api/daily with the given submit flag, once it has come. */
fun ComposeTestRule.posted(fake: FakeServer, submit: Boolean = false): DailyForm {
    // A lambda, so each poll reads the latest request list. The path includes the submit flag
    // exactly, so a submit=true post never satisfies a wait for a draft save.
    val sent = { fake.requests.lastOrNull { it.method == "POST" && it.path == "/api/daily?submit=$submit" } }
    waitUntil(10_000) { sent() != null }
    // The body is cloned before reading, so the recorded buffer is not consumed and a later call
    // can decode the same request again.
    return Gson().fromJson(sent()!!.body.clone().readUtf8(), DailyForm::class.java)
}

/** Jobs 12-15: the daily list, a sheet's detail, the day entry and its bills. */
@RunWith(RobolectricTestRunner::class)
class DailyTest {
    /**
     * An empty rule is used because ActivityScenario launches the activity itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val fake = FakeServer()
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * today serves both as the context's date and as the date in the expected forms, so the posted
     * and expected forms agree.
     */
    private val today = LocalDate.now().toString()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() { scenario?.close(); fake.server.shutdown() }

    /**
     * Seeds a session for the given user, OWNER by default, then opens the daily list.
     */
    private fun launch(me: Me = OWNER) {
        seedSession(fake.url, me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.click("Daily entry")
    }

    /**
     * Registers the context reply, then opens a new sheet. Waiting for "Save draft" confirms that
     * the entry form is on screen.
     */
    private fun newSheet(ctx: DailyContext) {
        fake.json("api/daily/context", ctx)
        launch()
        rule.click("+ New Sheet")
        rule.waitForText("Save draft")
    }

    @Test fun listShowsSheetsAndMissingDaysForChosenBranchesAndPeriod() {
        fake.json("api/daily", DailyList(
            listOf(DailySummary(1, 1, "Downtown", "2024-03-09", "Submitted", totalSales = 1000.0, netProfit = 200.0),
                DailySummary(2, 3, "Harbour", "2024-03-09", "Draft", totalSales = 2000.0, netProfit = 300.0)),
            listOf(MissingDay(3, "Harbour", "2024-03-07"), MissingDay(1, "Downtown", "2024-03-08"))))
        launch(OWNER.copy(branches = OWNER.branches + BranchDto(3, "Harbour", canEnter = true, canViewReports = true)))
        rule.click("All branches")
        // Branch names also appear in the list rows, so clicks are limited to nodes inside the
        // branch dialog.
        listOf("Harbour", "Downtown").forEach { rule.onNode(hasText(it) and hasAnyAncestor(isDialog())).performClick() }
        rule.click("Apply")
        rule.click("This month")
        rule.click("Last month")
        // Waits until the list is refetched with the new preset, then checks that both chosen
        // branches were sent as repeated branchIds values.
        rule.waitUntil(10_000) { fake.last("api/daily").requestUrl!!.queryParameter("preset") == "last-month" }
        assertEquals(listOf("1", "3"), fake.last("api/daily").requestUrl!!.queryParameterValues("branchIds"))
        rule.waitForText("2 day(s) not entered")
        // Totals sum the two sheets: sales 1000 + 2000 = 3,000.00, and net 200 + 300 = 500.00.
        assertTrue(rule.hasText("Harbour 03-07 · Downtown 03-08"))
        assertTrue(rule.hasText("2 day(s) · sales 3,000.00 · net 500.00"))
    }

    @Test fun sheetOpensToItsDetailAndContinueEntryLoadsThatDay() {
        fake.json("api/daily", DailyList(listOf(DailySummary(41, 2, "Marina", "2024-03-09", "Draft", totalSales = 1234.5))))
        fake.json("api/daily/41", DailyDetail(41, 2, "Marina", "2024-03-09T00:00:00", "Draft", totalSales = 1234.5,
            netProfit = 300.0, lines = listOf(DetailLine("Purchases", "Fresh Farms", amount = 80.25))))
        // The context reply matches the sheet's branch 2 and date, so Continue entry has a day to
        // load.
        fake.json("api/daily/context", DailyContext(branchId = 2, date = "2024-03-09", form = DailyForm(2, "2024-03-09")))
        launch()
        rule.click("09 Mar 2024, Sat")
        rule.waitForText("Net profit")
        assertTrue(rule.hasText("300.00") && rule.hasText("Fresh Farms") && rule.hasText("80.25"))
        rule.click("Continue entry")
        rule.waitForText("Save draft")
        val url = fake.last("api/daily/context").requestUrl!!
        // Confirms that the context request carried the sheet's own branch and date.
        assertEquals("2 2024-03-09", url.queryParameter("branchId") + " " + url.queryParameter("date"))
        rule.click("←") // nothing typed: back without asking, to the sheet it came from
        rule.waitForText("Continue entry")
    }

    @Test fun entryTotalsFollowTypingAndSavePostsTheForm() {
        // The reply depends on the submit flag of the latest api/daily request: a submit gets a
        // 422 with a message, and a draft save gets sheet 77.
        fake.raw("api/daily") {
            if (fake.last("api/daily").requestUrl!!.queryParameter("submit") == "true")
                MockResponse().setResponseCode(422).setBody("""{"message":"Count the closing cash first."}""")
            else MockResponse().setBody(Gson().toJson(SaveResult(77, "Draft")))
        }
        // Detail for sheet 77 is served so that, after a draft save, the app can show the saved
        // sheet.
        fake.json("api/daily/77", DailyDetail(77, 1, "Downtown", today, "Draft"))
        newSheet(DailyContext(1, "Downtown", today, openingCash = 100.0, form = DailyForm(1, today),
            channels = listOf(EntryChannel(1, "Card machine", "Card", 2.0), EntryChannel(2, "Online orders", "Online", 10.0))))
        rule.type("Card machine", "1000")
        rule.type("Online orders", "500")
        rule.click("+ Purchase")
        rule.type("Amount", "50")
        rule.click("+ Expense") // left without an amount
        rule.waitForText("70.00") // commission: 2% of 1000 + 10% of 500
        assertTrue(rule.hasText("1,380.00")) // net: 1500 - 50 - 70

        // With figures typed in, going back asks first. "Keep editing" returns to the form with
        // the figures kept.
        rule.click("←")
        rule.waitForText("Discard this sheet?")
        rule.click("Keep editing")
        // The submit is rejected with the server's message, but the posted form still carries the
        // 50 purchase.
        rule.click("Submit")
        rule.waitForText("Count the closing cash first.")
        assertEquals(50.0, rule.posted(fake, submit = true).purchases.single().amount)

        rule.click("Save draft")
        // Only the two channel sales and the one purchase appear in the expected form, so the
        // expense line left without an amount must not be sent.
        val sent = DailyForm(1, today, channelSales = listOf(ChannelSaleForm(1, 1000.0), ChannelSaleForm(2, 500.0)),
            purchases = listOf(PurchaseForm(amount = 50.0)))
        assertEquals(sent, rule.posted(fake))
        rule.waitForText("Continue entry") // the saved sheet, fetched as api/daily/77
    }

    @Test fun billOpensInAViewerAndScanFillsTheNewPurchase() {
        fake.json("api/daily", SaveResult(78, "Draft"))
        // The attachment endpoint returns placeholder bytes; the test checks only the request path
        // and the viewer intent.
        fake.raw("api/daily/attachment") { MockResponse().setBody("JPEG") }
        fake.json("api/daily/scan-bill", BillScanResult("bills/8.pdf", "8.pdf", "application/pdf", 6, "Blue Sea Fish",
            amount = 75.5, invoiceNo = "B-88"))
        newSheet(DailyContext(1, "Downtown", today, form = DailyForm(1, today, purchases = listOf(PurchaseForm(amount = 40.0,
            attachmentPath = "bills/7.jpg", attachmentFileName = "7.jpg", attachmentContentType = "image/jpeg")))))
        // Opening a bill fetches it by its stored path, then starts a view intent with the stored
        // content type.
        rule.click("Open bill")
        // Waits until Robolectric records the started activity, since the download finishes
        // asynchronously.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val view = shadowOf(app).nextStartedActivity
        assertEquals("${Intent.ACTION_VIEW} image/jpeg", "${view.action} ${view.type}")
        assertEquals("bills/7.jpg", fake.last("api/daily/attachment").requestUrl!!.queryParameter("path"))

        val bill = Uri.parse("content://picker/bill.pdf")
        // Registers a stream for the content URI, so the app can read the picked file's bytes.
        shadowOf(app.contentResolver).registerInputStream(bill, "PDF-BYTES".byteInputStream())
        rule.click("+ Purchase")
        // The seeded purchase has its own "Scan bill" button, so index 1 targets the one on the
        // newly added line.
        rule.onAllNodesWithText("Scan bill")[1].performScrollTo().performClick()
        // Finds the document-picker request among the activities started for a result and answers
        // it with OK and the bill URI.
        scenario!!.onActivity { a ->
            val pick = generateSequence { shadowOf(a).nextStartedActivityForResult }
                .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(bill))
        }
        rule.waitForText("Blue Sea Fish")
        val upload = fake.last("api/daily/scan-bill")
        assertEquals("1", upload.requestUrl!!.queryParameter("branchId"))
        // The upload is sent for branch 1 and carries the picked file's bytes in its body.
        assertTrue(upload.body.clone().readUtf8().contains("PDF-BYTES"))
        rule.click("Save draft")
        // The second purchase must hold every scanned field: supplier 6, invoice B-88, amount 75.5
        // and the three attachment values.
        assertEquals(PurchaseForm(6, null, "B-88", amount = 75.5, attachmentPath = "bills/8.pdf",
            attachmentFileName = "8.pdf", attachmentContentType = "application/pdf"), rule.posted(fake).purchases[1])
    }
}
