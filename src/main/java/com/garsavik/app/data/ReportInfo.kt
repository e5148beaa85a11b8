package com.garsavik.app.data

/**
 * A report counts as not using group-by unless usesGroupBy is set.
 */
data class ReportInfo(
    val key: String = "",
    val title: String = "",
    val description: String = "",
    val usesGroupBy: Boolean = false,
    /** Key of the list tile's icon, see REPORT_ICONS. */
    val icon: String? = null,
)
