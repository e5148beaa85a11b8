/*
 * Builds a MonthCloseRequest from the six states' current values and sends it with api.closeMonth.
 */
package com.garsavik.app.ui

import androidx.compose.runtime.MutableState
import com.garsavik.app.data.MonthCloseRequest
import com.garsavik.app.data.GarsaVikApi

/**
 * Values are read once when called, so later edits to the states do not alter a request already
 * built.
 */
internal suspend fun requestMonthClose(
    api: GarsaVikApi,
    branchId: MutableState<Int>,
    year: MutableState<Int>,
    month: MutableState<Int>,
    bankConfirmed: MutableState<Boolean>,
    partnerConfirmed: MutableState<Boolean>,
    onlineConfirmed: MutableState<Boolean>,
) = api.closeMonth(
    MonthCloseRequest(
        branchId.value,
        year.value,
        month.value,
        bankConfirmed.value,
        partnerConfirmed.value,
        onlineConfirmed.value,
    ),
)
