/*
 * Opens the given Material 3 drawer, suspending the calling coroutine until its open animation
 * ends.
 */
package com.garsavik.app.ui

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
