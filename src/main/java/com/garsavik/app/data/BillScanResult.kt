/*
 * Carries a scanned bill's stored attachment details and the values read from it, with every
 * nullable field defaulting to null.
 */
package com.garsavik.app.data

/**
 * Every field has a default, so the class can be built with no arguments.
 */
data class BillScanResult(
    val attachmentPath: String = "",
    val attachmentFileName: String = "",
    val attachmentContentType: String = "",
    val supplierId: Int? = null,
    val supplierNameGuess: String? = null,
    val supplierCreated: Boolean = false,
    val amount: Double? = null,
    val invoiceNo: String? = null,
    val description: String? = null,
    val billDate: String? = null,
    val warning: String? = null
)
