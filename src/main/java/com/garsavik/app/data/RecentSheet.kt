/*
 * Holds one sheet's branch, date, status and money totals; all fields have defaults, and only by
 * may be null.
 */
package com.garsavik.app.data

data class RecentSheet(
    val id: Int = 0,
    val branchId: Int = 0,
    val branch: String = "",
    val date: String = "",
    val status: String = "",
    val totalSales: Double = 0.0,
    val netProfit: Double = 0.0,
    val by: String? = null,
    val at: String = "",
)
