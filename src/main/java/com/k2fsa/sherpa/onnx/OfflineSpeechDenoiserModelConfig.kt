package com.k2fsa.sherpa.onnx

/**
 * Denoiser settings: GTCRN model config, thread count, debug flag and provider, defaulting to one
 * CPU thread.
 */
data class OfflineSpeechDenoiserModelConfig(
    var gtcrn: OfflineSpeechDenoiserGtcrnModelConfig = OfflineSpeechDenoiserGtcrnModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var provider: String = "cpu",
)
