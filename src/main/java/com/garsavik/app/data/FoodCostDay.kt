/*
 * Holds one date's percent, baseline, target, tone and label; tone defaults to none.
 */
package com.garsavik.app.data

data class FoodCostDay(
    val date: String = "",
    val percent: Double? = null,
    val baseline: Double? = null,
    val target: Double = 0.0,
    val tone: String = "none",
    val label: String = "",
)
