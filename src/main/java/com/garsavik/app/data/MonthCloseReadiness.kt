/*
 * Per-branch, per-month snapshot of close readiness: day counts, channel and bank tallies,
 * financial totals and optional close details.
 */
package com.garsavik.app.data

/**
 * Every property has a default, so an instance builds with no arguments; daysReady is stored as
 * given, not computed here from the day counts.
 */
data class MonthCloseReadiness(
    val branchId: Int = 0,
    val year: Int = 0,
    val month: Int = 0,
    val from: String = "",
    val to: String = "",
    val daysSubmitted: Int = 0,
    val daysDraft: Int = 0,
    val daysMissing: Int = 0,
    val daysReady: Boolean = false,
    val channelsTotal: Int = 0,
    val channelsReconciled: Int = 0,
    val bankImports: Int = 0,
    val bankUnmatchedLines: Int = 0,
    val totalSales: Double = 0.0,
    val grossProfit: Double = 0.0,
    val netProfit: Double = 0.0,
    val closingCash: Double = 0.0,
    val closingBank: Double = 0.0,
    val closed: MonthCloseInfo? = null)
