/*
 * Pairs an integer id with a name, defaulting to zero and an empty string.
 */
package com.garsavik.app.data

data class EntryOption(
    val id: Int = 0,
    val name: String = "",
)
