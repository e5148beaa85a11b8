package com.garsavik.app.ui

/** Three-state result of an async screen load. */
sealed interface Load<out T> {
    /**
     * Nothing lets Loading and Err stand in for a Load of any type.
     */
    data object Loading : Load<Nothing>
    data class Ok<T>(val data: T) : Load<T>
    data class Err(val message: String) : Load<Nothing>
}
