/*
 * Records when a month was closed and, if known, by whom, with three separate confirmation flags
 * that all start false.
 */
package com.garsavik.app.data

data class MonthCloseInfo(
    val closedAt: String = "",
    val closedBy: String? = null,
    val bankConfirmed: Boolean = false,
    val partnerConfirmed: Boolean = false,
    val onlineConfirmed: Boolean = false,
)
