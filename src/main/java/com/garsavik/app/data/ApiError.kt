package com.garsavik.app.data

/** The JSON body of a failed call; [code] names a block reason such as EXPIRED on a 403. */
data class ApiError(val code: String? = null, val message: String = "")
