/*
 * Reopens the selected month through vm.load, then toasts the result, increments reload on success
 * and clears busy afterwards.
 */
package com.garsavik.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun reopenMonthAndReload(
    vm: AppViewModel,
    context: Context,
    branchId: MutableState<Int>,
    year: MutableState<Int>,
    month: MutableState<Int>,
    reload: MutableIntState,
    busy: MutableState<Boolean>,
) {
    // this is the GarsaVikApi receiver that vm.load gives the block.
    when (val res = vm.load { requestMonthReopen(this, branchId, year, month) }) {
        is Load.Ok -> {
            Toast.makeText(context, "Month reopened.", Toast.LENGTH_SHORT).show()
            // Changing the counter lets anything keyed on its value reload.
            reload.intValue++
        }
        is Load.Err -> Toast.makeText(context, res.message, Toast.LENGTH_LONG).show()
        // Loading carries nothing to report here, so only busy is cleared below.
        Load.Loading -> Unit
    }
    busy.value = false
}
