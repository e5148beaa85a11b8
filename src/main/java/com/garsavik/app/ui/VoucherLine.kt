package com.garsavik.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Each field is Compose state; quantity and amount stay raw text, itemId starts null.
 */
internal class VoucherLine {
    var itemId by mutableStateOf<Int?>(null)
    var description by mutableStateOf("")
    var quantity by mutableStateOf("")
    var amount by mutableStateOf("")
}
