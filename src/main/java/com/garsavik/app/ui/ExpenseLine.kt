package com.garsavik.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One expense line: a category, a description and an amount. */
internal class ExpenseLine {
    /**
     * Every field starts empty, so a new line shows blank inputs.
     */
    var categoryId by mutableStateOf(0)
    var description by mutableStateOf("")
    var amount by mutableStateOf("")
}
