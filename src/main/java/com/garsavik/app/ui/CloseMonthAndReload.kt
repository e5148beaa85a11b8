/*
 * Closes the selected month through vm.load and reports the outcome in a toast. On success it
 * increments reload, on error it shows the returned message, and busy is cleared after the result
 * is handled.
 */
package com.garsavik.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun closeMonthAndReload(
    vm: AppViewModel,
    context: Context,
    branchId: MutableState<Int>,
    year: MutableState<Int>,
    month: MutableState<Int>,
    bankConfirmed: MutableState<Boolean>,
    partnerConfirmed: MutableState<Boolean>,
    onlineConfirmed: MutableState<Boolean>,
    reload: MutableIntState,
    busy: MutableState<Boolean>,
) {
    when (
        val res = vm.load {
            // this is the GarsaVikApi receiver that vm.load passes in.
            requestMonthClose(this, branchId, year, month, bankConfirmed, partnerConfirmed, onlineConfirmed)
        }
    ) {
        is Load.Ok -> {
            Toast.makeText(context, "Month closed.", Toast.LENGTH_SHORT).show()
            // Any new value differs from the last one, so code keyed on this counter sees a change
            // and can fetch again.
            reload.intValue++
        }
        is Load.Err -> Toast.makeText(context, res.message, Toast.LENGTH_LONG).show()
        Load.Loading -> Unit
    }
    busy.value = false
}
