/*
 * Fetches the dashboard for the sorted selected branches and the view model's period.
 */
package com.garsavik.app.ui

import com.garsavik.app.data.GarsaVikApi

internal suspend fun loadDashboard(api: GarsaVikApi, vm: AppViewModel) =
    api.dashboard(vm.queryBranches, vm.period.queryPreset, vm.period.queryFrom, vm.period.queryTo)
