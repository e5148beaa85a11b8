/*
 * Holds the fields of an expense form; mode defaults to Cash, while amount and account start null.
 */
package com.garsavik.app.data

data class ExpenseForm(
    val categoryId: Int = 0,
    val description: String? = null,
    val mode: String = "Cash",
    val amount: Double? = null,
    val account: String? = null,
)
