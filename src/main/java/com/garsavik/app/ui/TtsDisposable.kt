package com.garsavik.app.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

internal class TtsDisposable(private val tts: TextToSpeech) : DisposableEffectResult {
    override fun dispose() {
        // Queued speech is stopped before shutdown() releases the engine; tts can't be reused
        // afterwards.
        tts.stop()
        tts.shutdown()
    }
}
