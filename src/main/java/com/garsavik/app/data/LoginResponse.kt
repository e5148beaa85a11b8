/*
 * Carries token and expiresAt strings plus user, which defaults to a new Me().
 */
package com.garsavik.app.data

data class LoginResponse(
    val token: String = "",
    val expiresAt: String = "",
    val user: Me = Me(),
)
