package com.garsavik.app

import android.content.Context
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.garsavik.app.data.BranchDto
import com.garsavik.app.data.Me
import com.google.gson.Gson
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** A backend for tests: each path (without query) answers with the JSON or status set for it. */
class FakeServer {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val routes = mutableMapOf<String, () -> MockResponse>()
    val url: String get() = server.url("/").toString()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.requestUrl!!.encodedPath.removePrefix("/")
                return routes[path]?.invoke() ?: MockResponse().setResponseCode(404).setBody("""{"message":"Not found"}""")
            }
        }
        server.start()
        // AndroidViewModelFactory keeps the first test's Application in a static; drop it so each
        // test's view model reads that test's preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider likewise keeps the first test's cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        json("api/health", mapOf("status" to "ok"))
        respond("api/app/version", 404, """{"message":"none"}""")
    }

    fun json(path: String, body: Any, code: Int = 200) = respond(path, code, Gson().toJson(body))
    fun respond(path: String, code: Int, body: String) { routes[path] = { MockResponse().setResponseCode(code).setBody(body) } }
    fun raw(path: String, response: () -> MockResponse) { routes[path] = response }
    fun last(path: String): RecordedRequest = requests.last { it.requestUrl!!.encodedPath == "/$path" }
}

val OWNER = Me(
    userId = 1, name = "Olivia Owner", email = "owner@test", role = "Owner", tenantName = "Test Foods",
    canViewReports = true, daysLeft = 100,
    branches = listOf(BranchDto(1, "Downtown", canEnter = true, canViewReports = true), BranchDto(2, "Marina", canEnter = true, canViewReports = true)),
)

/** Stores a signed-in session, as a sign-in does, before the activity starts. */
fun seedSession(url: String, me: Me? = OWNER, lock: Boolean = false) {
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("garsavik", Context.MODE_PRIVATE).edit()
        .putString("serverUrl", url).putString("token", if (me != null) "tok" else null)
        .putString("me", me?.let { Gson().toJson(it) }).putBoolean("biometricEnabled", lock).commit()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000): SemanticsNodeInteraction {
    try {
        waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("No \"$text\" on the screen:\n" + onAllNodes(isRoot()).fetchSemanticsNodes().joinToString { it.config.toString() } +
            runCatching { onAllNodes(isRoot())[0].printToString() }.getOrDefault(""))
    }
    return onAllNodesWithText(text, substring)[0]
}

fun ComposeTestRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Clicks the first node with the text, scrolling to it when it sits in a scrolling column. */
fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    val node = waitForText(text, substring)
    runCatching { node.performScrollTo() }
    node.performClick()
}

/**
 * Under the test rule the app's coroutines resume on whichever thread wakes them, here OkHttp's, where
 * the voucher's "Saved to" toast finds no Looper and throws; on a device they resume on the main thread.
 * This toast is built on the main looper, so it shows from any thread; robolectric.properties
 * installs it for every test.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    companion object {
        @JvmStatic @Implementation(methodName = "makeText")
        fun makeTextOnMain(context: Context, text: CharSequence, duration: Int): Toast =
            Toast::class.java.getConstructor(Context::class.java, Looper::class.java)
                .newInstance(context, Looper.getMainLooper()).apply { setText(text); setDuration(duration) }
    }
}
