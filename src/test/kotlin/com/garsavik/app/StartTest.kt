/*
 * Tests the start-up path: sign-in, address check, forced sign-out, update offer, app lock and
 * theme. Most tests launch with no seeded session, so the app opens at sign-in. `signIn` fills the
 * address, email and password and taps Sign in, and `signInAsOwner` sets the login and profile
 * replies first, then waits for the main screen. Replies are changed between attempts so that one
 * test can step through several server outcomes.
 */
package com.garsavik.app

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garsavik.app.data.AppVersionInfo
import com.garsavik.app.data.LoginResponse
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Jobs 1-6: sign in, test the address, sign out, update offer, app lock, theme. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val fake = FakeServer()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() { scenario?.close(); fake.server.shutdown() }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    private fun signIn(password: String) {
        rule.waitForText("Server address")
        // Text replacement overwrites earlier input, so `signIn` can be called again later in the
        // same test.
        rule.onNodeWithText("Server address").performTextReplacement(fake.url)
        rule.onNodeWithText("Email").performTextReplacement("owner@test")
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.click("Sign in")
    }

    private fun signInAsOwner() {
        fake.json("api/auth/login", LoginResponse("tok", "", OWNER))
        fake.json("api/me", OWNER)
        signIn("right")
        rule.waitForText("Daily entry")
    }

    @Test fun signInReachesMainScreenAndWrongPasswordStays() {
        // A 401 with a null code must leave the user on the sign-in screen, showing the message.
        fake.respond("api/auth/login", 401, """{"code":null,"message":"Wrong email or password."}""")
        launch()
        signIn("nope")
        rule.waitForText("Wrong email or password.")
        assertTrue(rule.hasText("Sign in"))

        fake.json("api/auth/login", LoginResponse("tok", "", OWNER))
        fake.json("api/me", OWNER)
        rule.onNodeWithText("Password").performTextReplacement("right")
        rule.click("Sign in")
        rule.waitForText("Daily entry")
        assertTrue(rule.hasText("Reports") && rule.hasText("Account"))
        // The login body holds exactly the email and password, in that order.
        assertEquals("""{"email":"owner@test","password":"right"}""", fake.last("api/auth/login").body.readUtf8())
    }

    @Test fun testConnectionSaysConnectedOrTheError() {
        launch()
        // The address is typed without a scheme; the success message shows it as normalized to the
        // full URL.
        rule.onNodeWithText("Server address").performTextReplacement(fake.url.removePrefix("http://"))
        rule.click("Test connection")
        rule.waitForText("Connected to ${fake.url}")
        // A space in the host makes the address invalid, so no request is attempted.
        rule.onNodeWithText("Server address").performTextReplacement("http://bad host")
        rule.click("Test connection")
        rule.waitForText("Invalid server address.")
    }

    @Test fun logOutAndForcedSignOutWithNotice() {
        // Login succeeds, but the first dashboard request gets 401, which signs the user out and
        // shows the server's notice.
        fake.respond("api/dashboard", 401, """{"message":"Your session has ended."}""")
        launch()
        fake.json("api/auth/login", LoginResponse("tok", "", OWNER))
        signIn("right")
        rule.waitForText("Your session has ended.")
        assertTrue(rule.hasText("Sign in"))

        // EXPIRED also sends the user back to sign-in, which is why the test signs in again
        // afterwards.
        fake.respond("api/dashboard", 403, """{"code":"EXPIRED","message":"Subscription expired."}""")
        signIn("right")
        rule.waitForText("Subscription expired.")

        fake.respond("api/dashboard", 403, """{"code":"NO_ACCESS","message":"No access to this branch."}""")
        // For NO_ACCESS the user stays on the main screen with the message, so the test can go on
        // to Account and log out.
        signIn("right")
        rule.waitForText("No access to this branch.")
        rule.click("Account")
        rule.click("Log out")
        rule.waitForText("Sign in")
    }

    @Test fun updateOfferDownloadsApkAndOpensInstaller() {
        // A mandatory version 9 whose download URL points at the fake's "apk" path.
        fake.json("api/app/version", AppVersionInfo(9, "1.8.0", "Faster sync", fake.url + "apk", mandatory = true))
        fake.raw("apk") { MockResponse().setBody("APK-BYTES") }
        // A saved session without a profile is enough for the app to check for updates at start.
        seedSession(fake.url, me = null)
        launch()
        rule.waitForText("Update available: 1.8.0")
        // A mandatory update offers no Later option.
        assertFalse(rule.hasText("Later"))
        rule.click("Update")
        rule.waitUntil(10_000) { shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).peekNextStartedActivity() != null }
        val intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The download is written to "updates/garsavik-update.apk" under the cache directory
        // before the installer intent is sent.
        assertEquals("APK-BYTES", java.io.File(ctx.cacheDir, "updates/garsavik-update.apk").readText())
    }

    @Test fun lockSwitchLocksOnStop() {
        val bm = ApplicationProvider.getApplicationContext<Context>().getSystemService(BiometricManager::class.java)
        // The shadow reports strong biometrics and device credentials as available, so the lock
        // switch is offered on Account.
        Shadow.extract<ShadowBiometricManager>(bm).run {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        launch()
        signInAsOwner()
        rule.click("Account")
        rule.waitForText("Unlock with fingerprint / face")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // Dropping to CREATED stops the activity, and returning to RESUMED then shows the lock
        // screen.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        rule.waitForText("App locked")
        // Log out is available from the lock screen.
        rule.click("Log out")
        rule.waitForText("Sign in")
    }

    @Test fun themeSwitchFlipsAndIsRemembered() {
        launch()
        signInAsOwner()
        // The sun button switches the theme, after which the moon is shown.
        rule.click("\u2600\ufe0f")
        rule.waitForText("\ud83c\udf19")
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("garsavik", Context.MODE_PRIVATE)
        // The default passed is true, so reading false proves the choice was written.
        assertFalse(prefs.getBoolean("darkTheme", true))
        // The moon still shows after the activity is recreated, so the theme is read back from
        // preferences.
        scenario!!.recreate()
        rule.waitForText("\ud83c\udf19")
    }
}
