/*
 * Passes the form and submit flag straight to the save endpoint.
 */
package com.garsavik.app.ui

import com.garsavik.app.data.DailyForm
import com.garsavik.app.data.GarsaVikApi

internal suspend fun saveDailyEntry(api: GarsaVikApi, form: DailyForm, submit: Boolean) = api.saveDaily(form, submit)
