package cn.bravedor.android.bravedor.media.model

import kotlinx.serialization.Serializable

/**
 * 语音转译器配置类
 *
 * @property embeddings 声纹特征
 * @property language 语言
 */
@Serializable
open class TranscriberConfigModel(
    val interviewId: String,
    val embeddings: Array<FloatArray>,
    val fileDir: String,
    val language: String,
    val keywords: Array<String>,
)
