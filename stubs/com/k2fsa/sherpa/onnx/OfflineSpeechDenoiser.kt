// Stand-in for sherpa-onnx's offline speech denoiser: no enhancement model runs here, so run hands
// the samples back unchanged.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class OfflineSpeechDenoiserGtcrnModelConfig(var model: String = "")

data class OfflineSpeechDenoiserConfig(var model: OfflineSpeechDenoiserModelConfig)

class DenoisedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineSpeechDenoiser(assetManager: AssetManager? = null, val config: OfflineSpeechDenoiserConfig) {
    fun run(samples: FloatArray, sampleRate: Int): DenoisedAudio = DenoisedAudio(samples.copyOf(), sampleRate)

    fun release() {}
}
