/*
 * Describes a branch and its canEnter and canViewReports flags, both defaulting to false.
 */
package com.garsavik.app.data

data class BranchDto(
    val id: Int = 0,
    val name: String = "",
    val businessType: String = "",
    val isActive: Boolean = true,
    val canEnter: Boolean = false,
    val canViewReports: Boolean = false
)
