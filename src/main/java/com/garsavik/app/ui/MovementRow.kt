/*
 * Copies a MovementForm into Compose state for one editable row, and form() rebuilds a form from
 * that state.
 */
package com.garsavik.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garsavik.app.data.MovementForm

class MovementRow(m: MovementForm) {
    // Contra entries are edited as a transfer between two accounts
    val contra = isContra(m.type)
    var type by mutableStateOf(if (contra) "AccountTransfer" else m.type)
    var partnerId by mutableStateOf<Int?>(m.partnerId)
    /**
     * Contra rows start from the from account, or cash. Other rows take account, or else cash when
     * mode is Cash and bank otherwise.
     */
    var account by mutableStateOf((if (contra) (m.from ?: "cash") else (m.account ?: if (m.mode == "Cash") "cash" else "bank")))
    var toAccount by mutableStateOf(if (contra) m.to ?: "bank" else null)
    var amount by mutableStateOf(txt(m.amount))
    var remarks by mutableStateOf(m.remarks ?: "")

    val needsPartner get() = type == "PartnerDrawing" || type == "PartnerCapital"
    /**
     * Mode comes from account, so cash gives Cash and any other account gives Bank.
     */
    fun form() = MovementForm(type, if (needsPartner) partnerId else null,
        if (account == "cash") "Cash" else "Bank", account, toAccount, num(amount), clean(remarks))
}
