package com.lorvinor.wordmate.ui.design

import android.content.Context
import android.speech.tts.TextToSpeech

import java.util.Locale

/** Shared TTS — one app-wide TextToSpeech instance, lazily initialized and
 * reused. `QUEUE_FLUSH` so re-tapping re-speaks the latest word instead of
 * queuing up earlier requests. */
object Speech {
    private var tts: TextToSpeech? = null

    /** The latest text and language asked for while the engine is still setting up. */
    private var pending: Pair<String, String>? = null

    /** Set when setup fails; the next tap then replaces the engine. */
    private var failed = false

    fun speak(context: Context, text: String, lang: String) {
        if (tts == null || failed) {
            // The application context keeps the singleton from holding an Activity. Setup is
            // asynchronous, so the latest text is spoken from the ready callback.
            tts?.shutdown()
            failed = false
            pending = text to lang
            tts = TextToSpeech(context.applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) pending?.let { speakNow(it.first, it.second) } else failed = true
                pending = null
            }
        } else if (pending != null) {
            pending = text to lang
        } else {
            speakNow(text, lang)
        }
    }

    private fun speakNow(text: String, lang: String) {
        // Set on every call because each request may name a different language.
        tts?.setLanguage(Locale.forLanguageTag(lang))
        tts?.setSpeechRate(0.9f)
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "word")
    }
}
