package com.garsavik.app.ui

import android.app.Application
import androidx.biometric.BiometricManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.google.gson.Gson
import com.garsavik.app.BuildConfig
import com.garsavik.app.data.ApiClient
import com.garsavik.app.data.ApiError
import com.garsavik.app.data.AppVersionInfo
import com.garsavik.app.data.ChangePasswordRequest
import com.garsavik.app.data.LoginRequest
import com.garsavik.app.data.Period
import com.garsavik.app.data.Session
import com.garsavik.app.data.GarsaVikApi
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val session = Session(app)
    private val gson = Gson()

    companion object {
        /** Error codes on a 403 that mean access is blocked, so the user is signed out. */
        private val BLOCK_CODES = setOf("SUSPENDED", "EXPIRED", "PENDING", "CANCELLED", "USER_DISABLED")
    }

    var serverUrl by mutableStateOf(session.serverUrl); private set
    var me by mutableStateOf(session.me); private set
    private var token: String? = session.token
    var branchIds by mutableStateOf(session.branchIds); private set
    var period by mutableStateOf(Period(session.preset)); private set
    /** Message shown on the login screen, e.g. why the user was signed out. */
    var notice by mutableStateOf<String?>(null); private set

    private var api: GarsaVikApi? = null
    private var http: OkHttpClient? = null
    init { rebuildClient() }

    var darkTheme by mutableStateOf(session.darkTheme); private set
    var biometricEnabled by mutableStateOf(session.biometricEnabled); private set
    var appLocked by mutableStateOf(session.biometricEnabled && isLoggedIn); private set

    /** Last-used sign-in email. */
    val lastEmail: String? get() = session.lastEmail

    fun enableDarkTheme(enabled: Boolean) { darkTheme = enabled; session.darkTheme = enabled }

    /** True when the device can use fingerprint / PIN to unlock. */
    fun biometricAvailable(): Boolean =
        BiometricManager.from(getApplication()).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        ) == BiometricManager.BIOMETRIC_SUCCESS

    fun enableBiometric(enabled: Boolean) { biometricEnabled = enabled; session.biometricEnabled = enabled }

    /** Lock the app (only if the lock is enabled and we're signed in). */
    fun lockIfEnabled() { if (biometricEnabled && isLoggedIn) appLocked = true }
    fun unlock() { appLocked = false }

    val isLoggedIn: Boolean get() = me != null && token != null

    private fun rebuildClient() {
        runCatching { ApiClient.create(serverUrl) { token } }
            .onSuccess { api = it.first; http = it.second }
            .onFailure { api = null; http = null }
    }

    private fun setServer(url: String) { serverUrl = ApiClient.normalize(url); session.serverUrl = serverUrl; rebuildClient() }

    /** Verify a server address answers. Returns a success or an error message. */
    suspend fun testConnection(url: String): String {
        setServer(url)
        val a = api ?: return "Invalid server address."
        return try { a.health(); "Connected to $serverUrl" } catch (e: Exception) { errorText(e) }
    }

    /** Sign in against the given server. Returns null on success, or an error message. */
    suspend fun login(url: String, email: String, password: String): String? {
        setServer(url)
        val a = api ?: return "Invalid server address."
        return try {
            val r = a.login(LoginRequest(email.trim(), password))
            token = r.token; session.token = r.token
            session.lastEmail = email.trim()     // remember for next time
            me = r.user; session.me = r.user
            branchIds = branchIds.filter { id -> r.user.branches.any { it.id == id } }.toSet()
            session.branchIds = branchIds
            notice = null
            appLocked = false
            null
        } catch (e: Exception) {
            errorText(e)
        }
    }

    fun logout(message: String? = null) {
        token = null; me = null
        session.token = null; session.me = null
        notice = message
        appLocked = false
    }

    fun updateBranches(ids: Set<Int>) { branchIds = ids; session.branchIds = ids }

    /** Apply a new reporting period and remember it (custom ranges are kept in-session only). */
    fun updatePeriod(p: Period) {
        period = p
        if (!p.isCustom) session.preset = p.preset ?: "this-month"
    }

    /**
     * Run an API call while signed in; handles 401/403-suspension by signing out. The block gets the
     * API both as receiver and as `it`, the two forms the screens call it in.
     */
    suspend fun <T> load(block: suspend GarsaVikApi.(GarsaVikApi) -> T): Load<T> {
        val a = api ?: return Load.Err("Invalid server address. Sign out and check the server URL.")
        return try {
            Load.Ok(block(a, a))
        } catch (e: HttpException) {
            val err = parseError(e)
            if (e.code() == 401 ||
                (e.code() == 403 && BLOCK_CODES.contains(err?.code))
            ) {
                logout(err?.message ?: "Your session has expired. Please sign in again.")
            }
            Load.Err(err?.message ?: "Server error (${e.code()})")
        } catch (e: Exception) { Load.Err(errorText(e)) }
    }

    /** Re-fetch the current user's profile so the UI reflects changes. */
    suspend fun refreshMe() {
        val fresh = load { it.me() }
        if (fresh is Load.Ok) { me = fresh.data; session.me = fresh.data }
    }

    /** Change the signed-in user's password against the server. Returns null on success or an error message. */
    suspend fun changePassword(current: String, newPassword: String): String? {
        return when (val r = load { it.changePassword(ChangePasswordRequest(current, newPassword)) }) {
            is Load.Ok -> null
            is Load.Err -> r.message
            Load.Loading -> null
        }
    }

    /** Ask the server for the latest advertised version. Null if unreachable / not newer than this build. */
    suspend fun checkForUpdate(): AppVersionInfo? = withContext(Dispatchers.IO) {
        val a = api ?: return@withContext null
        runCatching { a.appVersion() }.getOrNull()
            ?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }

    /** Download the APK at the given URL into the app cache. Returns the file or a failure. */
    suspend fun downloadApk(url: String): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val c = http ?: throw IllegalStateException("Invalid server address")
            c.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("Download failed (${resp.code})")
                val dir = File(getApplication<Application>().cacheDir, "updates").apply { mkdirs() }
                val out = File(dir, "garsavik-update.apk")
                out.outputStream().use { resp.body!!.byteStream().copyTo(it) }
                out
            }
        }
    }

    /** Download a report PDF for the current branches and period into the app cache and return it. */
    suspend fun downloadPdf(key: String, groupBy: String?, entity: String? = null): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val c = http ?: throw IllegalStateException("Invalid server address")
            val b = "${serverUrl}api/reports/$key/pdf".toHttpUrl().newBuilder()
            branchIds.forEach { b.addQueryParameter("branchIds", it.toString()) }
            period.queryPreset?.let { b.addQueryParameter("preset", it) }
            period.queryFrom?.let { b.addQueryParameter("from", it) }
            period.queryTo?.let { b.addQueryParameter("to", it) }
            groupBy?.let { b.addQueryParameter("groupBy", it) }
            entity?.let { b.addQueryParameter("entity", it) }
            c.newCall(Request.Builder().url(b.build()).build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    val msg = runCatching { gson.fromJson(resp.body?.string(), ApiError::class.java)?.message }.getOrNull()
                    throw IOException(msg ?: "Download failed (${resp.code})")
                }
                val dir = File(getApplication<Application>().cacheDir, "reports").apply { mkdirs() }
                val out = File(dir, "$key-${System.currentTimeMillis() / 1000}.pdf")
                out.outputStream().use { resp.body!!.byteStream().copyTo(it) }
                out
            }
        }
    }

    /** Download a report PDF for the given date range and branches. */
    suspend fun downloadReportPdf(key: String, from: String, to: String, branchIds: List<Int>?): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val c = http ?: throw IllegalStateException("Invalid server address")
            val b = "${serverUrl}api/reports/$key/pdf".toHttpUrl().newBuilder()
            branchIds?.forEach { b.addQueryParameter("branchIds", it.toString()) }
            b.addQueryParameter("from", from)
            b.addQueryParameter("to", to)
            c.newCall(Request.Builder().url(b.build()).build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    val msg = runCatching { gson.fromJson(resp.body?.string(), ApiError::class.java)?.message }.getOrNull()
                    throw IOException(msg ?: "Download failed (${resp.code})")
                }
                val dir = File(getApplication<Application>().cacheDir, "reports").apply { mkdirs() }
                val out = File(dir, "$key-${System.currentTimeMillis() / 1000}.pdf")
                out.outputStream().use { resp.body!!.byteStream().copyTo(it) }
                out
            }
        }
    }

    /** Download a daily-book bill / attachment into the app cache. */
    suspend fun downloadAttachment(path: String, fileName: String): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val c = http ?: throw IllegalStateException("Invalid server address")
            val url = "${serverUrl}api/daily/attachment".toHttpUrl().newBuilder()
                .addQueryParameter("path", path).build()
            c.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    val msg = runCatching { gson.fromJson(resp.body?.string(), ApiError::class.java)?.message }.getOrNull()
                    throw IOException(msg ?: "Could not open the bill (${resp.code}).")
                }
                val dir = File(getApplication<Application>().cacheDir, "attachments").apply { mkdirs() }
                val name = fileName.substringAfterLast('/').substringAfterLast('\\')
                    .ifBlank { "bill-${System.currentTimeMillis() / 1000}" }
                val out = File(dir, "${System.currentTimeMillis() / 1000}-${name}")
                out.outputStream().use { resp.body!!.byteStream().copyTo(it) }
                out
            }
        }
    }

    // -- error parsing (server error body as ApiError JSON) --
    private fun parseError(e: HttpException): ApiError? = runCatching {
        val body = e.response()?.errorBody()?.string(); gson.fromJson(body, ApiError::class.java)
    }.getOrNull()

    private fun errorText(e: Exception): String = when (e) {
        is HttpException -> parseError(e)?.message ?: "Server error (${e.code()})"
        is ConnectException, is UnknownHostException ->
            "Cannot reach the server at $serverUrl. Check the address, and for a laptop server make sure the phone is on the same Wi-Fi."
        is SocketTimeoutException -> "The server did not answer in time. Please try again."
        else -> e.message ?: e.javaClass.simpleName
    }
}
