/*
 * Pairs a branch id and name with a date string, and every field has a default value.
 */
package com.garsavik.app.data

data class MissingDay(
    val branchId: Int = 0,
    val branch: String = "",
    val date: String = "",
)
