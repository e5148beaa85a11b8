package com.garsavik.app.data

/** One Partner with their profit share, drawings and branches. */
data class PartnerShare(
    val partnerId: Int       = 0,
    val name: String         = "",
    val branches: String     = "",
    val share: Double        = 0.0,
    val drawings: Double     = 0.0,
    val isMe: Boolean        = false,
)
