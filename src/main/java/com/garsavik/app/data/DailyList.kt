/*
 * Pairs a list of day summaries with a list of MissingDay entries under one shared currency
 * string; all fields default to empty.
 */
package com.garsavik.app.data

data class DailyList(
    val items: List<DailySummary> = emptyList(),
    val missing: List<MissingDay> = emptyList(),
    val currency: String = "",
)
