/*
 * Reads the current branch, year and month from their states when called and asks the API for that
 * month's close readiness.
 */
package com.garsavik.app.ui

import androidx.compose.runtime.MutableState
import com.garsavik.app.data.MonthCloseReadiness
import com.garsavik.app.data.GarsaVikApi

internal suspend fun loadMonthCloseReadiness(
    api: GarsaVikApi,
    branchId: MutableState<Int>,
    year: MutableState<Int>,
    month: MutableState<Int>,
): MonthCloseReadiness = api.monthCloseReadiness(branchId.value, year.value, month.value)
