/*
 * Holds one salary entry as Compose state, and form() rebuilds a SalaryForm from it.
 */
package com.garsavik.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garsavik.app.data.SalaryForm

class SalaryRow(s: SalaryForm = SalaryForm()) {
    var employeeId by mutableStateOf(s.employeeId)
    var type by mutableStateOf(s.type)
    var mode by mutableStateOf(s.mode)
    var amount by mutableStateOf(txt(s.amount))
    var remarks by mutableStateOf(s.remarks ?: "")
    /**
     * Defaults to bank, but form() sends the account only when mode is Bank.
     */
    var account by mutableStateOf(s.account ?: "bank")

    fun form() = SalaryForm(employeeId, type, mode, num(amount), clean(remarks),
        if (mode == "Bank") account else null)
}
