/*
 * Turns an untyped argument map, as from a method channel, into an Azure transcriber config that
 * adds a token and region to the shared transcriber fields. The companion parse reads each field
 * by key with safe casts and yields null at the first missing or mistyped value. Embeddings may
 * arrive as float arrays or as raw bytes decoded into floats, and every keyword must be a string.
 */
package cn.bravedor.android.bravedor.media.model

import com.elvishew.xlog.XLog
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Azure语音转译器配置类
 *
 * @property token authentication token of Azure
 * @property region region of Azure
 */
class TranscriberAzureConfigModel(
    val token: String,
    val region: String,
    interviewId: String,
    embeddings: Array<FloatArray>,
    fileDir: String,
    language: String,
    keywords: Array<String>,
) : TranscriberConfigModel(
    interviewId = interviewId,
    embeddings = embeddings,
    fileDir = fileDir,
    language = language,
    keywords = keywords,
) {
    companion object {
        /**
         * 方法通道参数解析
         */
        fun parse(argument: Map<*, *>): TranscriberAzureConfigModel? {
            // Every required key must be present with the expected type, and any miss makes parse
            // return null instead of throwing, so callers must handle null.
            val token = (argument["token"] as? String) ?: return null
            val region = (argument["region"] as? String) ?: return null
            val interviewId = (argument["interview_id"] as? String) ?: return null
            val embeddingList = (argument["embeddings"] as? List<*>) ?: return null
            val fileDir = (argument["file_dir"] as? String) ?: return null
            val language = (argument["language"] as? String) ?: return null
            // 字节数组按小端 float32 解码
            val embeddings = embeddingList.map {
                when (it) {
                    is FloatArray -> it
                    is ByteArray -> {
                        try {
                            val byteBuffer = ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN)
                            val floatBuffer = byteBuffer.asFloatBuffer()
                            // The float count is the byte length divided by four, rounded down: 8
                            // bytes give 2 floats, and 10 bytes also give 2, dropping the last 2
                            // bytes.
                            val floatArray = FloatArray(floatBuffer.remaining())
                            floatBuffer.get(floatArray)
                            floatArray
                        } catch (e: Exception) {
                            XLog.e("[TranscriberModel] Parse error ==> $e")
                            // The labeled return leaves parse itself, not just the map lambda, so
                            // one bad element rejects the whole config.
                            return@parse null
                        }
                    }
                    else -> return null
                }
            }
            // A missing keywords list or any non-string element rejects the config, while an empty
            // list is accepted.
            val keywords = (argument["keywords"] as? List<*>)?.map {
                when (it) {
                    is String -> it
                    else -> return null
                }
            } ?: return null
            return TranscriberAzureConfigModel(
                token = token,
                region = region,
                interviewId = interviewId,
                embeddings = embeddings.toTypedArray(),
                fileDir = fileDir,
                language = language,
                keywords = keywords.toTypedArray(),
            )
        }
    }
}
