/*
 * Describes one table column: its header text and whether its values are numeric.
 */
package com.garsavik.app.data

data class ReportColumn(
    val header: String = "",
    val numeric: Boolean = false,
)
