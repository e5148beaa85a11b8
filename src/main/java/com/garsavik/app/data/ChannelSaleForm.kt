/*
 * Holds a sale amount for one channel id, with the amount defaulting to null.
 */
package com.garsavik.app.data

data class ChannelSaleForm(val channelId: Int = 0, val amount: Double? = null)
