/*
 * Holds one filter as a label and value pair, both defaulting to empty strings.
 */
package com.garsavik.app.data

data class ReportFilter(
    val label: String = "",
    val value: String = "",
)
