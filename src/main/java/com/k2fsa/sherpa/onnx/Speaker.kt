package com.k2fsa.sherpa.onnx

// The default model is for English

internal val modelName = "models/nemo_en_titanet_large.onnx"
