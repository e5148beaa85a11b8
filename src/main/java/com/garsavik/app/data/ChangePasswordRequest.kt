/*
 * Pairs the current and new password, and neither field has a default.
 */
package com.garsavik.app.data

data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String
)
