/*
 * Plain JUnit checks, without Robolectric, for the rules the app screens depend on. These cover
 * how `ApiClient` cleans a typed server address, and how its token supplier controls the
 * Authorization header. They also cover what a `Period` sends and shows, and how `Editor`,
 * `PurchaseRow` and `MovementRow` turn entered rows into the form that is saved.
 */
package com.garsavik.app

import com.garsavik.app.data.ApiClient
import com.garsavik.app.data.ChannelSaleForm
import com.garsavik.app.data.DailyContext
import com.garsavik.app.data.DailyForm
import com.garsavik.app.data.EntryChannel
import com.garsavik.app.data.MovementForm
import com.garsavik.app.data.Period
import com.garsavik.app.data.PurchaseForm
import com.garsavik.app.ui.Editor
import com.garsavik.app.ui.MovementRow
import com.garsavik.app.ui.PurchaseRow
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the jobs rest on: the server address, the token, periods and what a sheet saves. */
class RulesTest {
    @Test fun serverAddressIsNormalizedAndTheTokenSentOnlyWhileSet() {
        assertEquals("http://192.168.1.5:8080/", ApiClient.normalize(" 192.168.1.5:8080 "))
        // A given scheme is kept and the path gets a trailing slash, so the "api/..." paths
        // resolve under "/base/".
        assertEquals("https://ledger.test/base/", ApiClient.normalize("https://ledger.test/base"))
        // Two replies are queued, one for each health call.
        val server = MockWebServer().apply { repeat(2) { enqueue(MockResponse().setBody("{}")) }; start() }
        var token: String? = null
        // The lambda is read again for each request, so changing `token` later affects later
        // calls; `.first` takes the API out of the returned pair.
        val api = ApiClient.create(server.url("/base/").toString()) { token }.first
        // The first call runs with a null token and the second after it is set, so the two
        // recorded requests differ only in the header.
        runBlocking { api.health(); token = "abc"; api.health() }
        assertNull(server.takeRequest().getHeader("Authorization"))
        // The request path keeps the "/base/" prefix of the server address.
        assertEquals("/base/api/health", server.takeRequest().also { assertEquals("Bearer abc", it.getHeader("Authorization")) }.path)
        server.shutdown()
    }

    @Test fun customPeriodSendsDatesInsteadOfThePreset() {
        val p = Period(preset = null, from = LocalDate.of(2026, 3, 1), to = LocalDate.of(2026, 3, 9))
        // A null preset means a custom range, so only the from and to dates are sent.
        assertNull(p.queryPreset)
        assertEquals("2026-03-01" to "2026-03-09", p.queryFrom to p.queryTo)
        assertEquals("01 Mar 2026 – 09 Mar 2026", p.label)
        // A named preset is sent unchanged.
        assertEquals("last-month", Period("last-month").queryPreset)
    }

    @Test fun sheetFormMergesChannelsAndDropsBlankOrStaleFields() {
        val ctx = DailyContext(
            branchId = 1, date = "2026-12-16", channels = listOf(EntryChannel(5, "Card", "Card", 2.0)),
            form = DailyForm(
                channelSales = listOf(ChannelSaleForm(5, 100.0), ChannelSaleForm(5, 50.0)),
                purchases = listOf(PurchaseForm(amount = 10.0), PurchaseForm()),
                movements = listOf(MovementForm(type = "AccountTransfer", amount = 5.0, from = "cash", to = "bank2")),
            ),
        )
        val form = Editor(ctx).form()
        // The two sales on channel 5 (100 + 50) merge into a single entry of 150.
        assertEquals(listOf(ChannelSaleForm(5, 150.0)), form.channelSales)
        // The blank `PurchaseForm()` is dropped, leaving only the one with an amount.
        assertEquals(1, form.purchases.size)
        // The transfer comes back as entered, with "Cash" filled in at the third position.
        assertEquals(MovementForm("AccountTransfer", null, "Cash", "cash", "bank2", 5.0), form.movements.single())

        val row = PurchaseRow(PurchaseForm(mode = "Credit", isCreditSettlement = true, quantity = 3.0, account = "bank2", amount = 1.0))
        val p = row.form()
        // A Credit purchase loses the settlement flag (reset to false), its quantity and its
        // account.
        assertEquals(listOf(false, null, null), listOf(p.isCreditSettlement, p.quantity, p.account))
        val drawing = MovementRow(MovementForm(type = "PartnerDrawing", partnerId = 2, amount = 1.0)).apply { type = "OtherIncome" }
        // Changing a row's type from PartnerDrawing to OtherIncome drops the partnerId it still
        // holds.
        assertNull(drawing.form().partnerId)
    }
}
