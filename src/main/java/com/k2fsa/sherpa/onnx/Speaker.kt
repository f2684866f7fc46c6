/*
 * Lazily creates one process-wide speaker embedding extractor from a bundled model, plus a manager
 * sized by the extractor's dim().
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

// The default model is for English

internal val modelName = "models/nemo_en_titanet_large.onnx"

object SpeakerRecognition {
    var _extractor: SpeakerEmbeddingExtractor? = null
        private set
    var _manager: SpeakerEmbeddingManager? = null
        private set

    /**
     * Throws NullPointerException until initExtractor has run.
     */
    val extractor: SpeakerEmbeddingExtractor
        get() = _extractor!!

    val manager: SpeakerEmbeddingManager
        get() = _manager!!

    @Synchronized
    fun initExtractor(assetManager: AssetManager) {
        // Together with @Synchronized, this early return makes repeat calls keep the first
        // instances.
        if (_extractor != null) return
        val extractor = SpeakerEmbeddingExtractor(assetManager, modelName)
        _manager = SpeakerEmbeddingManager(extractor.dim())
        _extractor = extractor
    }
}
