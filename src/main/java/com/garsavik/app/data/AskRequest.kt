package com.garsavik.app.data

import com.garsavik.app.ui.PdfOffer

/** One question to the voice assistant, with the conversation so far. */
data class AskRequest(val question: String, val history: List<AskTurn> = emptyList())

/** One turn of the conversation; role is "user" or "assistant". */
data class AskTurn(val role: String, val text: String)

/** The answer, and a report PDF when the question asked for one. */
data class AskResponse(val answer: String = "", val pdf: PdfOffer? = null)
