// Stand-in for the Volcengine speech SDK (SpeechEngine), whose recognition server can't be had
// here. It recognizes no words: between the start and stop directives it finds speech in the fed
// 16 kHz 16-bit mono PCM by short-time energy, and reports each stretch of it as an utterance on
// the fed audio's own timeline, whose text says only its number and its length.
package com.bytedance.speech.speechengine

import android.app.Application
import android.content.Context
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.sqrt

object SpeechEngineGenerator {
    fun PrepareEnvironment(context: Context, application: Application) {}

    fun getInstance(): SpeechEngine = SpeechEngine()
}

class SpeechEngine {
    companion object {
        private const val DIRECTIVE_START = 1000
        private const val DIRECTIVE_STOP = 2001
        private const val MESSAGE_PARTIAL = 1201
        private const val MESSAGE_FINAL = 1204
        private const val ERROR = -1

        /** 20 ms at 16 kHz. */
        private const val WINDOW = 320

        /** RMS level, on samples in [-1, 1], from which a window counts as speech. */
        private const val SPEECH_LEVEL = 0.01

        /** This much silence ends an utterance. */
        private const val END_SILENCE_MS = 600
    }

    interface SpeechListener {
        fun onSpeechMessage(type: Int, data: ByteArray?, len: Int)
    }

    val version = "stand-in"
    private val options = mutableMapOf<String, Any>()
    private var listener: SpeechListener? = null
    private var initialized = false
    private var started = false
    private var logId = ""
    private var fedSamples = 0L
    private var utterances = 0
    private var speechStartMs = -1L
    private var speechEndMs = 0L
    private var window = ShortArray(0)

    fun createEngine(): Int = 0

    fun setContext(context: Context) {}

    fun setOptionString(key: String, value: String) {
        options[key] = value
    }

    fun setOptionInt(key: String, value: Int) {
        options[key] = value
    }

    /** 0 once the engine name, app id and token are set. */
    fun initEngine(): Int {
        initialized = listOf("engine_name", "appid", "token").all { it in options }
        return if (initialized) 0 else ERROR
    }

    fun setListener(listener: SpeechListener) {
        this.listener = listener
    }

    @Synchronized
    fun sendDirective(directive: Int, data: String): Int {
        when (directive) {
            DIRECTIVE_STOP -> {
                if (started) endUtterance()
                started = false
            }
            DIRECTIVE_START -> {
                if (!initialized) return ERROR
                started = true
                logId = UUID.randomUUID().toString()
                fedSamples = 0
                utterances = 0
                speechStartMs = -1
                window = ShortArray(0)
            }
            else -> return ERROR
        }
        return 0
    }

    @Synchronized
    fun feedAudio(data: ByteArray, len: Int): Int {
        if (!started) return ERROR
        val samples = ShortArray(len / 2) { ((data[2 * it + 1].toInt() shl 8) or (data[2 * it].toInt() and 0xFF)).toShort() }
        val pending = window + samples
        var at = 0
        var spoke = false
        while (pending.size - at >= WINDOW) {
            var sum = 0.0
            for (i in at until at + WINDOW) sum += (pending[i] / 32768.0) * (pending[i] / 32768.0)
            at += WINDOW
            fedSamples += WINDOW
            val nowMs = fedSamples / 16
            if (sqrt(sum / WINDOW) >= SPEECH_LEVEL) {
                if (speechStartMs < 0) speechStartMs = nowMs - WINDOW / 16
                speechEndMs = nowMs
                spoke = true
            } else if (speechStartMs >= 0 && nowMs - speechEndMs >= END_SILENCE_MS) {
                endUtterance()
            }
        }
        window = pending.copyOfRange(at, pending.size)
        if (spoke && speechStartMs >= 0) send(MESSAGE_PARTIAL, definite = false)
        return 0
    }

    fun destroyEngine() {
        started = false
        listener = null
    }

    private fun endUtterance() {
        if (speechStartMs < 0) return
        send(MESSAGE_FINAL, definite = true)
        utterances += 1
        speechStartMs = -1
    }

    private fun send(type: Int, definite: Boolean) {
        val seconds = (speechEndMs - speechStartMs) / 1000.0
        val text = String.format(Locale.US, "utterance %d, %.2f s", utterances + 1, seconds)
        val utterance = JSONObject().put("start_time", speechStartMs).put("end_time", speechEndMs)
            .put("definite", definite).put("text", text)
        val result = JSONObject().put("additions", JSONObject().put("log_id", logId))
            .put("text", text).put("utterances", JSONArray().put(utterance))
        val message = JSONObject().put("audio_info", JSONObject().put("duration", fedSamples / 16))
            .put("result", result).toString().toByteArray()
        listener?.onSpeechMessage(type, message, message.size)
    }
}
