/*
 * Bundles, in one immutable value, a branch's daily identifiers and dates, sheet status and lock
 * flag, opening cash and bank amounts, food cost settings, the selectable entry lists and the form
 * contents.
 */
package com.garsavik.app.data

/**
 * Every property has a default, so DailyContext() gives a blank context with branchId 0, empty
 * lists, status "New" and a fresh DailyForm, and copy() can change single fields while the rest
 * stay as they are.
 */
data class DailyContext(
    val branchId: Int = 0,
    val branchName: String = "",
    val date: String = "",
    val today: String = "",
    val sheetId: Int? = null,
    val status: String = "New",
    val locked: Boolean = false,
    val mode: String = "CountClosingCash",
    val openingCash: Double = 0.0,
    val openingBank: Double = 0.0,
    val previousSheetDate: String? = null,
    val currency: String = "",
    val foodCostTarget: Double = 0.0,
    val foodCostBaseline: Double? = null,
    val foodCostBasis: String = "PaidPurchases",
    val channels: List<EntryChannel> = emptyList(),
    val suppliers: List<EntryOption> = emptyList(),
    val employees: List<EntryOption> = emptyList(),
    val categories: List<EntryOption> = emptyList(),
    val partners: List<EntryOption> = emptyList(),
    val accounts: List<EntryAccount> = emptyList(),
    val items: List<EntryOption> = emptyList(),
    val form: DailyForm = DailyForm()
)
