/*
 * Fetches the daily context for the branch and date held in Compose state at call time.
 */
package com.garsavik.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garsavik.app.data.GarsaVikApi

internal suspend fun loadDailyContext(api: GarsaVikApi, branchId: MutableIntState, date: MutableState<String>) = api.dailyContext(branchId.intValue, date.value)
