/*
 * Holds a user's id, name, role, tenant, currency, report permission, subscription status and
 * branches; every field has a default, so it can be built with no arguments, and currency starts
 * as "AED".
 */
package com.garsavik.app.data

data class Me(
    val userId: Int = 0,
    val name: String = "",
    val email: String = "",
    val role: String = "",
    val tenantName: String? = null,
    val currency: String = "AED",
    val partnerId: Int? = null,
    val canViewReports: Boolean = false,
    val subscriptionEnd: String? = null,
    val daysLeft: Int? = null,
    val branches: List<BranchDto> = emptyList(),
)
