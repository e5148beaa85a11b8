package com.garsavik.app.ui

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult

/**
 * A null recognizer makes dispose do nothing.
 */
internal class RecognizerDisposable(private val recognizer: SpeechRecognizer?) : DisposableEffectResult {
    override fun dispose() {
        recognizer?.destroy()
    }
}
