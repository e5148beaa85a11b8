package com.garsavik.app.data

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Either a calendar [preset], or a custom [from]..[to] range
 * (a non-null [from] means custom).
 */
data class Period(
    val preset: String? = "this-month",    // ignored when custom
    val from: LocalDate? = null,           // non-null => custom range
    val to: LocalDate? = null,
) {
    val isCustom: Boolean get() = from != null

    val label: String
        get() {
            // A from without a to still counts as custom but falls back to the preset label.
            if (from != null && to != null) {
                return if (from == to) fmt(from) else "${fmt(from)} – ${fmt(to)}"
            }
            // A null or unknown preset is labelled "This month".
            return PRESETS.firstOrNull { it.first == preset }?.second ?: "This month"
        }

    /** Query params for the API: the preset when not custom, otherwise from/to. */
    val queryPreset: String? get() = if (isCustom) null else preset
    /**
     * LocalDate.toString gives ISO yyyy-MM-dd.
     */
    val queryFrom: String? get() = from?.toString()
    val queryTo: String? get() = to?.toString()

    companion object {
        val PRESETS: List<Pair<String, String>> = listOf(
            "today" to "Today",
            "yesterday" to "Yesterday",
            "this-month" to "This month",
            "last-month" to "Last month",
            "this-quarter" to "This quarter",
            "last-quarter" to "Last quarter",
            "this-year" to "This year",
            "last-year" to "Last year",
        )
        // Locale.US keeps month abbreviations English whatever the device locale.
        private val F = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)
        fun fmt(d: LocalDate): String = d.format(F)
    }
}
