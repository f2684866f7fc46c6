// Stand-in for sherpa-onnx's speaker embedding extractor and manager, whose neural model can't run
// here. The embedding describes the voice's spectral shape: log energies in 32 equal frequency
// bands from 60 Hz to 7.6 kHz, averaged over the 512-sample frames that carry sound, less their
// mean (so loudness doesn't count) and their linear trend over the bands (the tilt that all
// speech shares). Audio is taken to be 16 kHz.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

private const val FRAME = 512
private const val BANDS = 32
private const val HZ_PER_BIN = 16000.0 / FRAME

/** Fewer frames with sound than this is too little audio for an embedding. */
private const val MIN_FRAMES = 8

class OnlineStream {
    internal var samples = FloatArray(0)
        private set

    /**
     * sampleRate is ignored and the samples are taken as 16 kHz, while sherpa-onnx resamples input
     * given at another rate.
     */
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
    }

    fun inputFinished() {}

    fun release() {
        samples = FloatArray(0)
    }
}

class SpeakerEmbeddingExtractor(assetManager: AssetManager?, val model: String) {
    private val window = DoubleArray(FRAME) { 0.5 - 0.5 * cos(2 * PI * it / (FRAME - 1)) }
    private val bandEdges = IntArray(BANDS + 1) { ((60.0 + (7600.0 - 60.0) * it / BANDS) / HZ_PER_BIN).toInt() }

    fun dim(): Int = BANDS

    fun createStream(): OnlineStream = OnlineStream()

    /** An empty vector when the stream holds too little audio. */
    fun compute(stream: OnlineStream): FloatArray {
        val x = stream.samples
        val frames = (0..x.size - FRAME step FRAME / 2).map { bandEnergies(x, it) }
        val loudest = frames.maxOfOrNull { it.sum() } ?: 0.0
        // Frames more than 30 dB below the loudest are silence.
        val sounding = frames.filter { it.sum() > 1e-6 && it.sum() >= loudest * 1e-3 }
        if (sounding.size < MIN_FRAMES) return FloatArray(0)
        val logEnergy = DoubleArray(BANDS) { b -> sounding.sumOf { ln(it[b] + 1e-10) } / sounding.size }
        val mean = logEnergy.average()
        val centre = (BANDS - 1) / 2.0
        val slope = logEnergy.indices.sumOf { (it - centre) * logEnergy[it] } /
            logEnergy.indices.sumOf { (it - centre) * (it - centre) }
        return FloatArray(BANDS) { (logEnergy[it] - mean - slope * (it - centre)).toFloat() }
    }

    private fun bandEnergies(x: FloatArray, start: Int): DoubleArray {
        val power = powerSpectrum(DoubleArray(FRAME) { x[start + it] * window[it] })
        return DoubleArray(BANDS) { b -> (bandEdges[b] until bandEdges[b + 1]).sumOf { power[it] } }
    }

    /** Radix-2 FFT of a FRAME-long real signal; the power of bins 0..FRAME/2. */
    private fun powerSpectrum(re: DoubleArray): DoubleArray {
        val im = DoubleArray(FRAME)
        var j = 0
        for (i in 1 until FRAME) {
            var bit = FRAME shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
            }
        }
        var len = 2
        while (len <= FRAME) {
            for (k in 0 until len / 2) {
                val wr = cos(-2 * PI * k / len)
                val wi = sin(-2 * PI * k / len)
                for (i in k until FRAME step len) {
                    val h = i + len / 2
                    val vr = re[h] * wr - im[h] * wi
                    val vi = re[h] * wi + im[h] * wr
                    re[h] = re[i] - vr
                    im[h] = im[i] - vi
                    re[i] += vr
                    im[i] += vi
                }
            }
            len = len shl 1
        }
        return DoubleArray(FRAME / 2 + 1) { re[it] * re[it] + im[it] * im[it] }
    }
}

/** Named speakers, each with several embeddings; a search matches by cosine similarity. */
class SpeakerEmbeddingManager(val dim: Int) {
    private val speakers = LinkedHashMap<String, MutableList<FloatArray>>()

    @Synchronized
    fun add(name: String, embedding: Array<FloatArray>): Boolean {
        if (embedding.isEmpty() || embedding.any { it.size != dim }) return false
        speakers.getOrPut(name) { mutableListOf() }.addAll(embedding)
        return true
    }

    @Synchronized
    fun remove(name: String): Boolean = speakers.remove(name) != null

    @Synchronized
    fun allSpeakerNames(): Array<String> = speakers.keys.toTypedArray()

    /** The speaker with the closest embedding at or above the threshold, or "" when none is. */
    @Synchronized
    fun search(embedding: FloatArray, threshold: Float): String {
        if (embedding.size != dim) return ""
        var found = ""
        var best = threshold.toDouble()
        for ((name, vectors) in speakers) {
            for (vector in vectors) {
                val score = cosine(vector, embedding)
                if (score >= best) {
                    found = name
                    best = score
                }
            }
        }
        return found
    }

    private fun cosine(a: FloatArray, b: FloatArray): Double {
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        return dot / sqrt(na * nb)
    }
}
