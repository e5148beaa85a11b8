/*
 * Tests the report list, a single report, report PDFs, month close and the account screen, all
 * against a FakeServer. Every test uses one shared startup: the profile is the owner's, the
 * dashboard always fails with 500, and two report descriptions are served; it then waits for the
 * Reports tab. Several tests change a reply part-way through to walk the screen through a second
 * state. Raw handlers build each reply from the incoming request, or from a flag the test flips,
 * so one path can answer differently over time.
 */
package com.garsavik.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garsavik.app.data.MonthCloseInfo
import com.garsavik.app.data.MonthCloseReadiness
import com.garsavik.app.data.ReportColumn
import com.garsavik.app.data.ReportDocument
import com.garsavik.app.data.ReportEntityOption
import com.garsavik.app.data.ReportInfo
import com.garsavik.app.data.ReportKpi
import com.garsavik.app.data.ReportRow
import com.garsavik.app.data.ReportTable
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 20-24: report list, report view, report PDF, month close, account. */
@RunWith(RobolectricTestRunner::class)
class ReportsCloseAccountTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val fake = FakeServer()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() { scenario?.close(); fake.server.shutdown() }

    private fun launch() {
        fake.json("api/me", OWNER)
        // The failing dashboard shows that the Reports tab stays usable when the home figures
        // cannot load.
        fake.respond("api/dashboard", 500, """{"message":"later"}""")
        // The first report's "trending" icon is drawn as "↗", which the list test checks; the
        // second leaves the fourth argument at its default.
        fake.json("api/reports", listOf(ReportInfo("pnl", "Profit & loss", "Sales, costs and profit", true, "trending"),
            ReportInfo("suppliers", "Suppliers", "Paid, credit and outstanding", icon = "truck")))
        seedSession(fake.url)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Reports")
    }

    /**
     * Builds a two-column supplier table where every row pays "10.00" and the total is 10 times
     * the row count, so two rows total "20.00".
     */
    private fun table(vararg rows: String) = ReportTable("Suppliers", listOf(ReportColumn("Supplier"), ReportColumn("Paid", true)),
        rows.map { ReportRow(listOf(it, "10.00")) }, ReportRow(listOf("Total", "${10 * rows.size}.00")))

    @Test fun reportListShowsTheServersReports() {
        launch()
        rule.click("Reports")
        rule.waitForText("Sales, costs and profit")
        assertTrue(rule.hasText("Suppliers") && rule.hasText("↗"))
    }

    @Test fun reportViewGroupsAndNarrowsToARecord() {
        // The first load fails, so the screen must show the server's message and a Retry button.
        fake.respond("api/reports/pnl", 500, """{"message":"Report failed."}""")
        fake.json("api/reports/suppliers/options", listOf(ReportEntityOption("7", "Fresh Farms")))
        launch()
        rule.click("Reports")
        rule.click("Profit & loss")
        rule.waitForText("Report failed.")
        // The reply is swapped before Retry, so the second fetch succeeds and its KPI value
        // appears.
        fake.json("api/reports/pnl", ReportDocument(key = "pnl", title = "P&L", kpis = listOf(ReportKpi("Net profit", "55.00", "good"))))
        rule.click("Retry")
        rule.waitForText("55.00")
        // With the default grouping no `groupBy` parameter is sent; choosing Month then adds
        // `groupBy=month`.
        assertNull(fake.last("api/reports/pnl").requestUrl!!.queryParameter("groupBy"))
        rule.click("Month")
        rule.waitUntil(5_000) { fake.last("api/reports/pnl").requestUrl!!.queryParameter("groupBy") == "month" }

        // Goes back from the report view to the list before opening Suppliers.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The handler reads the `entity` parameter of the request being served: entity "7" gets
        // the one Fresh Farms row and anything else also gets Sea Foods.
        fake.raw("api/reports/suppliers") {
            val entity = fake.requests.last().requestUrl!!.queryParameter("entity")
            MockResponse().setBody(com.google.gson.Gson().toJson(ReportDocument(tables = listOf(if (entity == "7") table("Fresh Farms row") else table("Fresh Farms row", "Sea Foods")))))
        }
        rule.click("Suppliers")
        rule.waitForText("Sea Foods")
        // The filter chip's choices come from the `suppliers/options` reply, here only Fresh Farms
        // with id "7".
        rule.click("Supplier: All")
        rule.click("Fresh Farms")
        // "10.00" appears in both the full and the narrowed table, so the test also waits until
        // Sea Foods has gone to be sure the narrowed reply arrived.
        rule.waitForText("10.00")
        rule.waitUntil(5_000) { !rule.hasText("Sea Foods") }
        rule.click("Supplier: Fresh Farms")
        // Choosing All drops the entity filter, and the full table with Sea Foods comes back.
        rule.click("All")
        rule.waitForText("Sea Foods")
    }

    @Test fun reportPdfOpensAViewerAndSharesThroughAChooser() {
        fake.json("api/reports/pnl", ReportDocument(key = "pnl", title = "P&L"))
        fake.raw("api/reports/pnl/pdf") { MockResponse().setBody("%PDF-1.4") }
        launch()
        rule.click("Reports")
        rule.click("Profit & loss")
        rule.click("Open PDF")
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        // Open PDF starts a viewer for the downloaded file, typed `application/pdf`.
        assertEquals("application/pdf", shadowOf(app).nextStartedActivity.type)
        // The test waits until Open PDF shows again before tapping Share.
        rule.waitForText("Open PDF")
        rule.click("Share")
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        // Share goes through a chooser rather than straight to one app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun monthCloseNeedsEveryDayAndClosesAndReopens() {
        // A flag shared by the three handlers: close sets it, reopen clears it, and readiness
        // reports closing information only while it is set, so every readiness refetch reflects
        // the last action.
        var closed = false
        fake.raw("api/monthclose/readiness") {
            // All days are submitted and the one channel is reconciled, so the only thing left
            // blocking the close is the manual confirmations.
            MockResponse().setBody(com.google.gson.Gson().toJson(MonthCloseReadiness(branchId = 1, daysSubmitted = 30, daysReady = true,
                channelsTotal = 1, channelsReconciled = 1, closed = if (closed) MonthCloseInfo("2026-12-16T10:00:00", "Olivia Owner") else null)))
        }
        fake.raw("api/monthclose/close") { closed = true; MockResponse().setBody("{}") }
        fake.raw("api/monthclose/reopen") { closed = false; MockResponse().setBody("{}") }
        launch()
        rule.click("☰")
        rule.click("Month close")
        rule.waitForText("Close month")
        // The button stays disabled until all three confirmations are ticked.
        rule.onNodeWithText("Close month").assertIsNotEnabled()
        // The three toggles are picked by index and scrolled into view first, since they may sit
        // below the visible area.
        repeat(3) { rule.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
        rule.onNodeWithText("Close month").assertIsEnabled()
        rule.click("Close month")
        rule.waitForText("by Olivia Owner", substring = true)
        // The close request carries all three confirmation flags, in this order.
        assertTrue(fake.last("api/monthclose/close").body.readUtf8().contains(""""bankConfirmed":true,"partnerConfirmed":true,"onlineConfirmed":true"""))
        rule.click("Reopen month")
        // After the reopen, readiness reports no closing information, so the Close month button
        // returns.
        rule.waitForText("Close month")
    }

    @Test fun accountChangesPasswordAndShowsTheServersError() {
        // The first password change fails with 400 and a message the screen must show.
        fake.respond("api/auth/change-password", 400, """{"message":"Current password is wrong."}""")
        launch()
        rule.click("Account")
        // Waits for the Account screen to load before opening the password form.
        rule.waitForText("100")
        rule.click("Change password")
        rule.onNodeWithText("Current password").performTextInput("bad")
        rule.onNodeWithText("New password").performTextInput("new-pass")
        rule.click("Update password")
        rule.waitForText("Current password is wrong.")
        // The typed passwords stay in their fields after the error, shown as bullets.
        assertTrue(rule.hasText("•••", substring = true))
        // The second attempt reuses the typed fields; only the reply changes, to a success.
        fake.json("api/auth/change-password", mapOf("ok" to true))
        rule.click("Update password")
        rule.waitForText("Password changed.")
    }
}
