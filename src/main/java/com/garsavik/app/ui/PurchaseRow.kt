/*
 * Mirrors a PurchaseForm as Compose state for one editable purchase row, and form() reads the
 * current state back into a new PurchaseForm.
 */
package com.garsavik.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garsavik.app.data.PurchaseForm

class PurchaseRow(p: PurchaseForm = PurchaseForm()) {
    var supplierId by mutableStateOf(p.supplierId)
    var description by mutableStateOf(p.description ?: "")
    var invoiceNo by mutableStateOf(p.invoiceNo ?: "")
    var mode by mutableStateOf(p.mode)
    var settlement by mutableStateOf(p.isCreditSettlement)
    var amount by mutableStateOf(txt(p.amount))
    var itemId by mutableStateOf(p.itemId)
    var quantity by mutableStateOf(txt(p.quantity))
    var account by mutableStateOf(p.account ?: "bank")
    var attachmentPath by mutableStateOf(p.attachmentPath)
    var attachmentFileName by mutableStateOf(p.attachmentFileName)
    var attachmentContentType by mutableStateOf(p.attachmentContentType)

    /**
     * Fields are dropped by mode. The settlement flag holds only when mode is not Credit, quantity
     * only when an item is chosen, and account only for Bank. For example, mode Cash with
     * settlement true keeps settlement but sends no account.
     */
    fun form() = PurchaseForm(
        supplierId, clean(description), clean(invoiceNo), mode,
        isCreditSettlement = settlement && mode != "Credit",
        amount = num(amount),
        itemId = itemId,
        quantity = if (itemId != null) num(quantity) else null,
        account = if (mode == "Bank") account else null,
        attachmentPath = attachmentPath,
        attachmentFileName = attachmentFileName,
        attachmentContentType = attachmentContentType,
    )
}
