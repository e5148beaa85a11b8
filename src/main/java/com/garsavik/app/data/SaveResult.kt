/*
 * Pairs a numeric id with a status string, and both have defaults.
 */
package com.garsavik.app.data

data class SaveResult(
    val id: Int = 0,
    val status: String = "",
)
