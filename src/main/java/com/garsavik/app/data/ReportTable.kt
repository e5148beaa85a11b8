/*
 * A titled report table of columns and rows, with an optional total row kept apart from the rows.
 */
package com.garsavik.app.data

data class ReportTable(
    val title: String = "",
    val columns: List<ReportColumn> = emptyList(),
    val rows: List<ReportRow> = emptyList(),
    val total: ReportRow? = null,
)
