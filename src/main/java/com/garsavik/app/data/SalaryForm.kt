/*
 * Salary entry data: type defaults to Salary and mode to Cash, while amount, remarks and account
 * are optional.
 */
package com.garsavik.app.data

data class SalaryForm(
    val employeeId: Int = 0,
    val type: String = "Salary",
    val mode: String = "Cash",
    val amount: Double? = null,
    val remarks: String? = null,
    val account: String? = null,
)
