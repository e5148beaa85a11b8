/*
 * Pairs an option's value with its label; both default to empty strings.
 */
package com.garsavik.app.data

data class ReportEntityOption(
    val value: String = "",
    val label: String = "",
)
