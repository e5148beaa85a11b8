/*
 * Holds one branch's entries for one date: optional cash sale, counted closing cash and notes,
 * plus lists of channel sales, purchases, expenses, salaries and movements. Every field has a
 * default, so DailyForm() builds an empty form.
 */
package com.garsavik.app.data

data class DailyForm(
    val branchId: Int = 0,
    val date: String = "",
    val cashSaleEntered: Double? = null,
    val closingCashCounted: Double? = null,
    val notes: String? = null,
    val channelSales: List<ChannelSaleForm> = emptyList(),
    val purchases: List<PurchaseForm> = emptyList(),
    val expenses: List<ExpenseForm> = emptyList(),
    val salaries: List<SalaryForm> = emptyList(),
    val movements: List<MovementForm> = emptyList(),
)
