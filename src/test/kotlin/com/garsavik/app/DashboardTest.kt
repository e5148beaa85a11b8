/*
 * Drives MainActivity under Robolectric against a FakeServer, and the Compose rule finds, waits
 * for and clicks on-screen text. Each test first sets the server's replies, then `launch` seeds a
 * saved session for the fake's URL and a `Me` profile and starts the activity. The test then
 * checks one of four things: what the screen shows, the requests the fake recorded, what was
 * written to the "garsavik" shared preferences, or the intents the app started. Replies are set
 * before `launch` so that requests made during startup already get them.
 */
package com.garsavik.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garsavik.app.data.BranchDto
import com.garsavik.app.data.Dashboard
import com.garsavik.app.data.DailyDetail
import com.garsavik.app.data.Me
import com.garsavik.app.data.MyShare
import com.garsavik.app.data.RecentSheet
import com.garsavik.app.data.ReportDocument
import com.garsavik.app.ui.PdfOffer
import com.garsavik.app.data.AskResponse
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 7-11: navigation by role, filters, owner and partner dashboards, voice assistant. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * An empty Compose rule starts no activity itself, so it inspects whatever Compose content the
     * scenario's activity shows.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val fake = FakeServer()
    /**
     * Stays null if a test never launches, which is why `tearDown` uses a safe call.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() { scenario?.close(); fake.server.shutdown() }

    /**
     * The profile reply is set before the session is seeded and the activity started, so the app's
     * first profile request receives this `Me`.
     */
    private fun launch(me: Me = OWNER) {
        fake.json("api/me", me)
        seedSession(fake.url, me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun tabsFollowRoleAndPermissions() {
        // A Manager with one branch they can enter gets the Daily entry and Account tabs but not
        // Dashboard or Reports.
        launch(Me(userId = 3, name = "Max Manager", role = "Manager", branches = listOf(BranchDto(1, "Downtown", canEnter = true))))
        rule.waitForText("Max Manager")
        assertTrue(rule.hasText("Daily entry") && rule.hasText("Account"))
        assertFalse(rule.hasText("Dashboard") || rule.hasText("Reports"))
        // The menu gives this role Pay salary but not Month close, so the menu items are filtered
        // by role too.
        rule.click("☰")
        rule.waitForText("Pay salary")
        assertFalse(rule.hasText("Month close"))
    }

    @Test fun ownerDashboardShowsFiguresAndOpensARecentSheet() {
        // The recent sheet's id 5 must match the `api/daily/5` reply below so that opening the row
        // finds a sheet.
        fake.json("api/dashboard", Dashboard(currency = "AED", totalSales = 1234.5, netProfit = 321.0, grossProfit = 700.0,
            recent = listOf(RecentSheet(id = 5, branch = "Downtown", date = "2026-12-15", status = "Draft", totalSales = 1234.5))))
        fake.json("api/daily/5", DailyDetail(id = 5, branchId = 1, branch = "Downtown", date = "2026-12-15", status = "Draft", totalSales = 1234.5))
        launch()
        // Figures appear with two decimals: netProfit 321.0 shows as "321.00" and grossProfit
        // 700.0 as "Gross 700.00".
        rule.waitForText("321.00")
        assertTrue(rule.hasText("Gross 700.00"))
        // The row label joins the branch and the reformatted date ("2026-12-15" becomes "15 Dec
        // 2026"); `substring` is needed because the row holds more text.
        rule.click("Downtown · 15 Dec 2026", substring = true)
        rule.waitForText("Continue entry")
        // The last request the fake saw must be the sheet fetch, which proves that tapping the row
        // loaded that sheet.
        assertEquals("/api/daily/5", fake.requests.last().requestUrl!!.encodedPath)
    }

    @Test fun filtersSendBranchesAndPeriodAndRememberThePreset() {
        fake.json("api/dashboard", Dashboard(totalSales = 1.0))
        launch()
        rule.click("This month")
        rule.click("Last month")
        // The reload happens asynchronously, so the test polls until the latest dashboard request
        // carries `preset=last-month`.
        rule.waitUntil(5_000) { fake.last("api/dashboard").requestUrl!!.queryParameter("preset") == "last-month" }
        rule.click("All branches")
        rule.click("Marina")
        rule.click("Apply")
        // The selected branches go out as repeated `branchIds` parameters; choosing only Marina is
        // expected to send just "2".
        rule.waitUntil(5_000) { fake.last("api/dashboard").requestUrl!!.queryParameterValues("branchIds") == listOf("2") }
        // Both choices survive in preferences: the preset as a string and the branch ids as a
        // string set.
        val prefs = app.getSharedPreferences("garsavik", Context.MODE_PRIVATE)
        assertEquals("last-month", prefs.getString("preset", null))
        assertEquals(setOf("2"), prefs.getStringSet("branchIds", null))
    }

    @Test fun partnerSeesOwnShareAndOpensAReport() {
        // A Partner with a partnerId and report rights on Downtown sees their own share instead of
        // the owner figures.
        val partner = Me(userId = 4, name = "Pat Partner", role = "Partner", partnerId = 1, canViewReports = true,
            branches = listOf(BranchDto(1, "Downtown", canViewReports = true)))
        // The last `MyShare` value, 100.0, is what the screen renders as "balance 100.00".
        fake.json("api/dashboard", Dashboard(myShare = 120.0, myShares = listOf(MyShare(1, "Downtown", 40.0, 300.0, 120.0, 20.0, 0.0, 100.0))))
        fake.json("api/reports/partners", ReportDocument(key = "partners", title = "Partner statement"))
        launch(partner)
        rule.waitForText("Your share · This month")
        assertTrue(rule.hasText("balance 100.00", substring = true))
        // Tapping Partners loads `api/reports/partners`, and the reply's title confirms the report
        // opened.
        rule.click("Partners")
        rule.waitForText("Partner statement")
    }

    @Test fun voiceAssistantAsksSpeaksAndOpensTheOfferedPdf() {
        fake.json("api/dashboard", Dashboard())
        // The answer carries both the text to show and speak and a PDF offer for "pnl" over the
        // given dates and branch list [1].
        fake.json("api/assistant/ask", AskResponse("Sales this month are 1,234.50.", PdfOffer("pnl", "Profit & loss", "2026-12-01", "2026-12-16", listOf(1))))
        // A body starting with a PDF header is enough for the app to save it and hand it to a
        // viewer.
        fake.raw("api/reports/pnl/pdf") { MockResponse().setBody("%PDF-1.4") }
        // Recording permission is granted before launch so that tapping Ask can reach the
        // Listening… state.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        rule.click("🎤 Ask")
        rule.waitForText("Listening…")
        // Delivering a results bundle with one recognized phrase through Robolectric's shadow
        // recognizer stands in for the user speaking.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("What were sales?")) },
        )
        rule.waitForText("Sales this month are 1,234.50.")
        // The first question goes out with an empty history.
        assertEquals("""{"question":"What were sales?","history":[]}""", fake.last("api/assistant/ask").body.readUtf8())
        // Robolectric's TextToSpeech shadow keeps the last spoken text, which shows the answer was
        // also read aloud.
        assertEquals("Sales this month are 1,234.50.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        rule.click("Open Profit & loss PDF")
        // Opening the offer first downloads the PDF, so the test polls until an activity has been
        // started.
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        // The offer's branch list is forwarded as `branchIds` on the PDF download.
        assertEquals(listOf("1"), fake.last("api/reports/pnl/pdf").requestUrl!!.queryParameterValues("branchIds"))
    }
}
