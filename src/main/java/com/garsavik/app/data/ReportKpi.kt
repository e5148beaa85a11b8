/*
 * One report figure held as label and value text, with optional tone and hint strings.
 */
package com.garsavik.app.data

data class ReportKpi(
    val label: String = "",
    val value: String = "",
    val tone: String? = null,
    val hint: String? = null,
)
