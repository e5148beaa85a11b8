package com.garsavik.app.ui

import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VoiceUtteranceListener(
    private val scope: CoroutineScope,
    private val state: MutableState<VoiceState>,
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}
    /**
     * Called off the main thread, so the reset goes through scope. Only Speaking returns to Idle,
     * so a newer Listening or Thinking state survives.
     */
    override fun onDone(utteranceId: String?) {
        scope.launch {
            if (state.value == VoiceState.Speaking) state.value = VoiceState.Idle
        }
    }

    /**
     * Same guarded reset as onDone.
     */
    override fun onError(utteranceId: String?) {
        scope.launch {
            if (state.value == VoiceState.Speaking) state.value = VoiceState.Idle
        }
    }
}
