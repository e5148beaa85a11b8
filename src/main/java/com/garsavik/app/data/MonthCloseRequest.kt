/*
 * Asks to close one branch's month; with no defaults, all three confirmation flags must be set
 * explicitly.
 */
package com.garsavik.app.data

data class MonthCloseRequest(
    val branchId: Int,
    val year: Int,
    val month: Int,
    val bankConfirmed: Boolean,
    val partnerConfirmed: Boolean,
    val onlineConfirmed: Boolean)
