/*
 * Holds a key, title, from and to text, and optional branch ids.
 */
package com.garsavik.app.ui

data class PdfOffer(
    val key: String,
    val title: String,
    val from: String,
    val to: String,
    val branchIds: List<Int>?,
)
