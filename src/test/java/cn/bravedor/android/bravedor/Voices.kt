/*
 * Makes test audio at 16 kHz. A voice sums the harmonics of a pitch that wavers 6 % at 3 Hz, each
 * harmonic weighted by Gaussian peaks 300 Hz wide at the formants plus 0.01, and the result is
 * scaled so its peak is 10000. Silence is zeros.
 */
package cn.bravedor.android.bravedor

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/** Synthetic speech for the microphone, 16 kHz: two clearly different voices, and silence. */
object Voices {
    fun voiceA(seconds: Double) = voice(120.0, listOf(300.0, 2300.0), seconds)

    fun voiceB(seconds: Double) = voice(220.0, listOf(1100.0, 3600.0), seconds)

    fun silence(seconds: Double) = ShortArray((seconds * 16000).toInt())

    fun floats(pcm: ShortArray) = FloatArray(pcm.size) { pcm[it] / 32768f }

    /** A voiced sound: harmonics of a wavering pitch, shaped by formants. */
    private fun voice(pitch: Double, formants: List<Double>, seconds: Double): ShortArray {
        // Harmonics stay below 7000 Hz: at 120 Hz, k runs from 1 to 57.
        val harmonics = (1 until (7000 / pitch).toInt()).map { k ->
            k to formants.sumOf { exp(-((k * pitch - it) / 300).let { d -> d * d }) } + 0.01
        }
        var phase = 0.0
        val x = DoubleArray((seconds * 16000).toInt()) { i ->
            phase += 2 * PI * pitch * (1 + 0.06 * sin(2 * PI * 3 * i / 16000)) / 16000
            harmonics.sumOf { (k, a) -> a * sin(k * phase) }
        }
        val peak = x.maxOf { abs(it) }
        return ShortArray(x.size) { (x[it] / peak * 10000).toInt().toShort() }
    }
}
