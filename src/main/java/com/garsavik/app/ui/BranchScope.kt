/*
 * Helpers for choosing branches: selected ids in ascending order for queries, and reportable
 * branches.
 */
package com.garsavik.app.ui

import com.garsavik.app.data.BranchDto
import com.garsavik.app.data.Me

val AppViewModel.queryBranches: List<Int>
    get() = branchIds.sorted()

fun Me.reportBranches(): List<BranchDto> =
    branches.filter { it.canViewReports }
