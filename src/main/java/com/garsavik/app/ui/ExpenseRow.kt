/*
 * Keeps one expense row's fields as editable state seeded from an ExpenseForm, with an empty one
 * by default. form() turns them back into an ExpenseForm.
 */
package com.garsavik.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garsavik.app.data.ExpenseForm

internal class ExpenseRow(e: ExpenseForm = ExpenseForm()) {
    var categoryId by mutableStateOf(e.categoryId)
    var description by mutableStateOf(e.description ?: "")
    var mode by mutableStateOf(e.mode)
    /**
     * The amount is held as text while editing and converted back by num in form().
     */
    var amount by mutableStateOf(txt(e.amount))
    /**
     * This falls back to "bank" when the form carries no account.
     */
    var account by mutableStateOf(e.account ?: "bank")

    /** The account is only sent for bank payments. */
    fun form() = ExpenseForm(
        categoryId = categoryId,
        description = description.clean(),
        mode = mode,
        amount = num(amount),
        account = if (mode == "Bank") account else null,
    )
}
