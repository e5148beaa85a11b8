package com.garsavik.app.data

/**
 * The version the server advertises; [url] is where the APK is downloaded from, and a
 * [mandatory] update keeps its dialog showing.
 */
data class AppVersionInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val notes: String? = null,
    val url: String = "",
    val mandatory: Boolean = false,
)
