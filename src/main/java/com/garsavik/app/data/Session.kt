package com.garsavik.app.data

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson

/**
 * Persists the app's working state in shared preferences:
 *  - server URL
 *  - bearer token + the /me payload
 *  - the saved branch filter (Set<Int>)
 *  - the last-used report date-range preset
 *  - login and theme preferences
 */
class Session(context: Context) {
    /**
     * Every property below reads and writes this file directly, with no in-memory cache.
     */
    private val prefs = context.getSharedPreferences("garsavik", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Falls back to the built-in URL until one has been saved.
     */
    var serverUrl: String
        get() = prefs.getString("serverUrl", null) ?: "https://erp-server.example/"
        set(v) = prefs.edit { putString("serverUrl", v) }

    /**
     * Assigning null removes the key rather than storing an empty value.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit { if (v == null) remove("token") else putString("token", v) }

    /**
     * Stored JSON that fails to parse reads as null instead of throwing.
     */
    var me: Me?
        get() = prefs.getString("me", null)?.let { runCatching { gson.fromJson(it, Me::class.java) }.getOrNull() }
        set(v) = prefs.edit { if (v == null) remove("me") else putString("me", gson.toJson(v)) }

    /** Saved branch filter; entries that are not numbers are skipped. */
    var branchIds: Set<Int>
        get() = prefs.getStringSet("branchIds", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()
        set(v) = prefs.edit { putStringSet("branchIds", v.map { it.toString() }.toSet()) }

    /** Last-used report date preset. */
    var preset: String
        get() = prefs.getString("preset", "this-month") ?: "this-month"
        set(v) = prefs.edit { putString("preset", v) }

    /**
     * Empty until a login email is saved.
     */
    var lastEmail: String
        get() = prefs.getString("lastEmail", "") ?: ""
        set(v) = prefs.edit { putString("lastEmail", v) }

    /** Whether biometric unlock is switched on. */
    var biometricEnabled: Boolean
        get() = prefs.getBoolean("biometricEnabled", false)
        set(v) = prefs.edit { putBoolean("biometricEnabled", v) }

    /**
     * Dark theme is on until the user switches it off.
     */
    var darkTheme: Boolean
        get() = prefs.getBoolean("darkTheme", true)
        set(v) = prefs.edit { putBoolean("darkTheme", v) }
}
