/*
 * Declares the Retrofit endpoints the app calls on its backend, each as a suspend function that
 * returns the parsed response body. Paths have no leading slash, so they resolve against the base
 * URL the Retrofit instance is built with. The calls cover sign-in and profile, the dashboard and
 * daily entries, bill scanning, the assistant, month close, password change and reports. A failed
 * HTTP status or a network error comes back as an exception thrown from the suspended call, not as
 * a return value.
 */
package com.garsavik.app.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface GarsaVikApi {
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @GET("api/me")
    suspend fun me(): Me

    @GET("api/app/version")
    suspend fun appVersion(): AppVersionInfo

    /**
     * Each branch id is sent as a repeated branchIds parameter. A null preset, from or to is left
     * out of the query.
     */
    @GET("api/dashboard")
    suspend fun dashboard(
        @Query("branchIds") branchIds: List<Int>,
        @Query("preset") preset: String?,
        @Query("from") from: String?,
        @Query("to") to: String?,
    ): Dashboard

    @GET("api/daily")
    suspend fun daily(
        @Query("branchIds") branchIds: List<Int>,
        @Query("preset") preset: String?,
        @Query("from") from: String?,
        @Query("to") to: String?,
    ): DailyList

    @GET("api/daily/{id}")
    suspend fun dailyDetail(@Path("id") id: Int): DailyDetail

    /**
     * The form goes in the request body, and submit goes in the query. The submit flag chooses
     * between saving the entry and submitting it.
     */
    @POST("api/daily")
    suspend fun saveDaily(
        @Body form: DailyForm,
        @Query("submit") submit: Boolean,
    ): SaveResult

    @GET("api/daily/context")
    suspend fun dailyContext(
        @Query("branchId") branchId: Int,
        @Query("date") date: String,
    ): DailyContext

    /**
     * This is sent as a multipart request with the branch id in the query. The caller builds the
     * file part, including its part name and media type.
     */
    @Multipart
    @POST("api/daily/scan-bill")
    suspend fun scanBill(
        @Query("branchId") branchId: Int,
        @Part file: MultipartBody.Part,
    ): BillScanResult

    @POST("api/assistant/ask")
    suspend fun ask(@Body body: AskRequest): AskResponse

    @GET("api/monthclose/readiness")
    suspend fun monthCloseReadiness(
        @Query("branchId") branchId: Int,
        @Query("year") year: Int,
        @Query("month") month: Int,
    ): MonthCloseReadiness

    @POST("api/monthclose/close")
    suspend fun closeMonth(@Body body: MonthCloseRequest): Map<String, Any?>

    @POST("api/monthclose/reopen")
    suspend fun reopenMonth(@Body body: MonthReopenRequest): Map<String, Any?>

    @POST("api/auth/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): Map<String, Any?>

    @GET("api/reports")
    suspend fun reports(): List<ReportInfo>

    @GET("api/reports/{key}/options")
    suspend fun reportOptions(
        @Path("key") key: String,
        @Query("branchIds") branchIds: List<Int>,
    ): List<ReportEntityOption>

    /**
     * The branch, preset and date-range parameters work as they do for dashboard. It also takes
     * optional groupBy and entity filters, and each is left out when null.
     */
    @GET("api/reports/{key}")
    suspend fun report(
        @Path("key") key: String,
        @Query("branchIds") branchIds: List<Int>,
        @Query("preset") preset: String?,
        @Query("from") from: String?,
        @Query("to") to: String?,
        @Query("groupBy") groupBy: String?,
        @Query("entity") entity: String?,
    ): ReportDocument

    @GET("api/health")
    suspend fun health(): Map<String, Any?>
}
