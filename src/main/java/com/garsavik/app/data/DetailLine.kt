/*
 * Holds one detail line; all six properties have defaults, and detail and tone may stay null.
 */
package com.garsavik.app.data

data class DetailLine(
    val section: String = "",
    val title: String = "",
    val detail: String? = null,
    val mode: String = "",
    val amount: Double = 0.0,
    val tone: String? = null,
)
