package com.garsavik.app.data

/** Per-branch result for the signed-in Partner's share of profit. */
data class MyShare(
    val branchId: Int             = 0,
    val branch: String            = "",
    val sharePercent: Double      = 0.0,
    val branchNetProfit: Double   = 0.0,
    val profitShare: Double       = 0.0,
    val drawings: Double          = 0.0,
    val capital: Double           = 0.0,
    val balance: Double           = 0.0,
)
