/*
 * Pairs a string key with a name, both defaulting to empty strings.
 */
package com.garsavik.app.data

data class EntryAccount(
    val key: String = "",
    val name: String = "",
)
