/*
 * Sends api.reopenMonth a MonthReopenRequest built from the current branch, year and month values,
 * passed by name so argument order cannot swap them.
 */
package com.garsavik.app.ui

import androidx.compose.runtime.MutableState
import com.garsavik.app.data.MonthReopenRequest
import com.garsavik.app.data.GarsaVikApi

internal suspend fun requestMonthReopen(
    api: GarsaVikApi,
    branchId: MutableState<Int>,
    year: MutableState<Int>,
    month: MutableState<Int>,
) = api.reopenMonth(
    MonthReopenRequest(
        branchId = branchId.value,
        year = year.value,
        month = month.value,
    ),
)
