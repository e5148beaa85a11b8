/*
 * One report row held as cell strings, optionally given a tone and drawn bold.
 */
package com.garsavik.app.data

data class ReportRow(
    val cells: List<String> = emptyList(),
    val tone: String? = null,
    val bold: Boolean = false,
)
