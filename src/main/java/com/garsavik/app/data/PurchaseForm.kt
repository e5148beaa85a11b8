package com.garsavik.app.data

/** New/edit purchase payload. */
data class PurchaseForm(
    val supplierId: Int? = null,
    val description: String? = null,
    val invoiceNo: String? = null,
    val mode: String = "Cash",
    val isCreditSettlement: Boolean = false,
    val amount: Double? = null,
    val itemId: Int? = null,
    val quantity: Double? = null,
    val account: String? = null,
    val attachmentPath: String? = null,
    val attachmentFileName: String? = null,
    val attachmentContentType: String? = null,
)
