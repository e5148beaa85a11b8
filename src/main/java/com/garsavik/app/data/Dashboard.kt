package com.garsavik.app.data

/* ── Period-scoped read-only overview. ── */
data class Dashboard(
    val currency: String = "",
    val from: String = "", val to: String = "",
    val branchIds: List<Int> = emptyList(),
    val totalSales: Double = 0.0, val cashSales: Double = 0.0,
    val cardSales: Double = 0.0, val onlineSales: Double = 0.0,
    val purchasesPaid: Double = 0.0, val creditPurchases: Double = 0.0,
    val expenses: Double = 0.0, val salaries: Double = 0.0,
    val commission: Double = 0.0, val otherIncome: Double = 0.0,
    val cashVariance: Double = 0.0,
    val grossProfit: Double = 0.0, val netProfit: Double = 0.0,
    val drawings: Double = 0.0, val cashInHand: Double = 0.0,
    val bankBalance: Double = 0.0, val creditOutstanding: Double = 0.0,
    val foodCostPercent: Double? = null, val foodCostTarget: Double = 0.0,
    val foodCostLatest: FoodCostDay? = null,
    val myShare: Double? = null,
    val daysEntered: Int = 0, val daysMissing: Int = 0, val drafts: Int = 0,
    val branches: List<BranchSummary> = emptyList(),
    val trend: List<TrendPoint> = emptyList(),
    val partners: List<PartnerShare> = emptyList(),
    val myShares: List<MyShare> = emptyList(),
    val recent: List<RecentSheet> = emptyList()
)
