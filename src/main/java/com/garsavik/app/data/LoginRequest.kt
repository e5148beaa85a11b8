package com.garsavik.app.data

/** Sign-in body; the view model trims the email before it is sent. */
data class LoginRequest(val email: String, val password: String)
