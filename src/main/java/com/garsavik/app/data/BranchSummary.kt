/*
 * Summarises one branch's sales, profit, food cost against target, cash and bank balances.
 */
package com.garsavik.app.data

/**
 * foodCostPercent may be null, while foodCostTone defaults to "none".
 */
data class BranchSummary(
    val branchId: Int = 0,
    val name: String = "",
    val sales: Double = 0.0,
    val netProfit: Double = 0.0,
    val foodCostPercent: Double? = null,
    val foodCostTarget: Double = 0.0,
    val foodCostTone: String = "none",
    val cashInHand: Double = 0.0,
    val bankBalance: Double = 0.0,
    val lastEntry: String? = null,
    val todayStatus: String = ""
)
