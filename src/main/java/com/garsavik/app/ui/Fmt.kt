package com.garsavik.app.ui

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Display helpers that shape how values read. */
object Fmt {
    /**
     * Locale.US keeps month and weekday names in English whatever the device locale.
     */
    private val out = DateTimeFormatter.ofPattern("dd MMM yyyy, EEE", Locale.US)

    /** Two-decimal currency-agnostic amount: "1,234.50". */
    fun money(v: Double?): String = v?.let { "%,.2f".format(Locale.US, it) } ?: "–"

    /** Human date as "dd MMM yyyy, EEE". Falls back to the raw value if it does not parse. */
    fun date(iso: String?): String {
        if (iso.isNullOrBlank()) return "–"
        // take(10) keeps only the date part, so a full ISO timestamp still parses.
        return runCatching { LocalDate.parse(iso.take(10)).format(out) }.getOrDefault(iso)
    }

    /**
     * The value is printed as given, not multiplied: 12.5 shows as "12.50%".
     */
    fun pct(v: Double?): String = v?.let { "%.2f%%".format(Locale.US, it) } ?: "–"
}
