package com.garsavik.app.ui

// Derived financial totals.
internal data class Totals(
    val cashSale: Double, val card: Double, val online: Double, val total: Double,
    val paid: Double, val credit: Double, val expenses: Double, val salaries: Double,
    val commission: Double, val other: Double, val variance: Double, val net: Double,
    val closingCash: Double, val closingBank: Double, val foodCost: Double?, val withdrawals: Double,
)
