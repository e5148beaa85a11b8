/*
 * One chart point; every field has a default, food cost percent nullable.
 */
package com.garsavik.app.data

data class TrendPoint(val label: String = "",
    val date: String = "",
    val sales: Double = 0.0, val netProfit: Double = 0.0,
    val foodCostPercent: Double? = null,
)
