/*
 * Groups an integer id, name, type and commission percent, each with a default value.
 */
package com.garsavik.app.data

data class EntryChannel(
    val id: Int = 0,
    val name: String = "",
    val type: String = "",
    val commissionPercent: Double = 0.0,
)
