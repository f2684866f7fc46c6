// Stand-in for sherpa-onnx's voice activity detector, whose neural model can't run here. It finds
// speech by short-time energy over the 512-sample windows it is given: a segment is a stretch of
// speech between silences of at least minSilenceDuration.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

class VadModelConfig(
    /** RMS level, on samples in [-1, 1], from which a window counts as speech. */
    val threshold: Float = 0.01f,
    val minSilenceDuration: Float = 0.5f,
    val minSpeechDuration: Float = 0.25f,
    val sampleRate: Int = 16000,
)

fun getVadModelConfig(type: Int): VadModelConfig? = if (type == 0) VadModelConfig() else null

class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(assetManager: AssetManager? = null, val config: VadModelConfig) {
    private val segments = ArrayDeque<SpeechSegment>()
    private var speech: MutableList<FloatArray>? = null
    private val silence = mutableListOf<FloatArray>()
    private var speechStart = 0
    private var offset = 0

    fun acceptWaveform(samples: FloatArray) {
        // Each call is judged as one window, whatever its length; sherpa-onnx instead buffers the
        // input and judges it in fixed-size windows.
        val rms = sqrt(samples.fold(0.0) { sum, x -> sum + x * x } / samples.size.coerceAtLeast(1))
        val current = speech
        if (rms >= config.threshold) {
            if (current == null) {
                speech = mutableListOf(samples)
                speechStart = offset
            } else {
                // A pause shorter than minSilenceDuration stays inside the segment.
                current.addAll(silence)
                current.add(samples)
            }
            silence.clear()
        } else if (current != null) {
            silence.add(samples)
            if (silence.sumOf { it.size } >= config.minSilenceDuration * config.sampleRate) close()
        }
        offset += samples.size
    }

    fun isSpeechDetected(): Boolean = speech != null && silence.isEmpty()

    fun empty(): Boolean = segments.isEmpty()

    fun front(): SpeechSegment = segments.first()

    fun pop() {
        segments.removeFirst()
    }

    fun flush() {
        close()
    }

    fun release() {
        segments.clear()
    }

    private fun close() {
        val windows = speech ?: return
        val samples = FloatArray(windows.sumOf { it.size })
        var at = 0
        for (window in windows) {
            window.copyInto(samples, at)
            at += window.size
        }
        if (samples.size >= config.minSpeechDuration * config.sampleRate) {
            segments.addLast(SpeechSegment(speechStart, samples))
        }
        speech = null
        silence.clear()
    }
}
