/*
 * Holds the entry form for a money movement; every field has a default, so a blank form starts as
 * BankDeposit in Cash mode with the rest null.
 */
package com.garsavik.app.data

data class MovementForm(
    val type: String = "BankDeposit",
    val partnerId: Int? = null,
    val mode: String = "Cash",
    val account: String? = null,
    val toAccount: String? = null,
    val amount: Double? = null,
    val remarks: String? = null,
    val from: String? = null,
    val to: String? = null
)
