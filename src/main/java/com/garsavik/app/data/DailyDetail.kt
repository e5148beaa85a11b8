/*
 * Holds one branch's figures for a single date as an immutable value: identifiers and labels, cash
 * counts, sales and payment totals, profit figures, an optional FoodCostDay and a list of
 * DetailLine entries. Every property has a default, so an instance can be built with no arguments,
 * and copy() can change single fields.
 */
package com.garsavik.app.data

/**
 * Some amounts, such as cashSaleEntered, closingCashCounted, grossProfit and netProfit, are
 * nullable and default to null rather than 0.0, so a missing value stays distinguishable from a
 * real zero. The other amounts default to 0.0 and the required strings default to empty.
 */
data class DailyDetail(
    val id: Int = 0,
    val branchId: Int = 0,
    val branch: String = "",
    val date: String = "",
    val status: String = "",
    val mode: String = "",
    val currency: String = "",

    val openingCash: Double = 0.0,
    val cashSaleEntered: Double? = null,
    val closingCashCounted: Double? = null,
    val expectedClosingCash: Double = 0.0,
    val cashVariance: Double = 0.0,

    val cashSale: Double = 0.0,
    val cardSales: Double = 0.0,
    val onlineSales: Double = 0.0,
    val totalSales: Double = 0.0,
    val purchasesPaid: Double = 0.0,
    val creditPurchases: Double = 0.0,
    val creditSettlements: Double = 0.0,
    val expenses: Double = 0.0,
    val salaries: Double = 0.0,
    val commission: Double = 0.0,
    val otherIncome: Double = 0.0,
    val drawings: Double = 0.0,
    val capital: Double = 0.0,
    val bankDeposits: Double = 0.0,

    val grossProfit: Double? = null,
    val netProfit: Double? = null,
    val closingCash: Double = 0.0,
    val openingBank: Double = 0.0,
    val closingBank: Double = 0.0,

    val foodCost: FoodCostDay? = null,

    val notes: String? = null,
    val createdBy: String? = null,
    val updatedBy: String? = null,
    val updatedAt: String? = null,

    val lines: List<DetailLine> = emptyList(),
)
