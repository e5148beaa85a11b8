/*
 * Carries one branch's totals for a date: sales split into cash, card and online, plus purchases,
 * expenses, salaries and closing cash. totalSales is its own field and is not summed from the
 * parts here. netProfit and foodCostPercent are nullable, while the other amounts default to 0.0.
 */
package com.garsavik.app.data

data class DailySummary(
    val id: Int = 0,
    val branchId: Int = 0,
    val branch: String = "",
    val date: String = "",
    val status: String = "",
    val totalSales: Double = 0.0,
    val cashSale: Double = 0.0,
    val cardSales: Double = 0.0,
    val onlineSales: Double = 0.0,
    val purchasesPaid: Double = 0.0,
    val creditPurchases: Double = 0.0,
    val expenses: Double = 0.0,
    val salaries: Double = 0.0,
    val netProfit: Double? = null,
    val foodCostPercent: Double? = null,
    val closingCash: Double = 0.0,
    val updatedBy: String? = null,
)
