package com.garsavik.app.ui

/**
 * Only a finished or failed utterance moves Speaking back to Idle.
 */
enum class VoiceState { Idle, Listening, Thinking, Speaking }
