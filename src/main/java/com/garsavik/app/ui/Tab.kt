/*
 * Describes one tab by key, label, icon and section, with inBottomBar true by default.
 */
package com.garsavik.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class Tab(val key: String, val label: String, val icon: ImageVector, val section: String, val inBottomBar: Boolean = true)
