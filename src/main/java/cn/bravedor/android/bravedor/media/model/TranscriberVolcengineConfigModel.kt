/*
 * Holds the settings for separate speech recognition and speech synthesis endpoints together with
 * the shared transcriber settings, and builds them from an untyped map. The companion parse
 * function checks each required entry by a safe cast. It turns raw byte embeddings into float
 * vectors and returns null instead of throwing when any value is missing or has the wrong type.
 */
package cn.bravedor.android.bravedor.media.model

import com.elvishew.xlog.XLog
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The first nine parameters are kept as public properties, and the last five are passed unchanged
 * to the superclass.
 */
class TranscriberVolcengineConfigModel(
    val appID: String,
    val token: String,
    val asrResourceID: String,
    val ttsResourceID: String,
    val appKey: String,
    val asrAddress: String,
    val ttsAddress: String,
    val asrUri: String,
    val ttsUri: String,
    interviewId: String,
    embeddings: Array<FloatArray>,
    fileDir: String,
    language: String,
    keywords: Array<String>
) : TranscriberConfigModel(interviewId, embeddings, fileDir, language, keywords) {
    companion object {
        /**
         * Reads the keys in a fixed order and returns null at the first absent or mistyped one, so
         * callers cannot tell which key failed.
         */
        fun parse(argument: Map<*, *>): TranscriberVolcengineConfigModel? {
            val appId = argument["app_id"] as? String ?: return null
            val token = argument["token"] as? String ?: return null
            val asrResourceId = argument["asr_resource_id"] as? String ?: return null
            val ttsResourceId = argument["tts_resource_id"] as? String ?: return null
            val appKey = argument["app_key"] as? String ?: return null
            val asrAddress = argument["asr_address"] as? String ?: return null
            val ttsAddress = argument["tts_address"] as? String ?: return null
            val asrUri = argument["asr_uri"] as? String ?: return null
            val ttsUri = argument["tts_uri"] as? String ?: return null
            val interviewId = argument["interview_id"] as? String ?: return null
            val embeddingsRaw = argument["embeddings"] as? List<*> ?: return null
            val fileDir = argument["file_dir"] as? String ?: return null
            val language = argument["language"] as? String ?: return null
            // Every element must be a FloatArray or a ByteArray, and any other type rejects the
            // whole map. An empty list gives an empty embeddings array.
            val embeddings = embeddingsRaw.mapNotNull { value ->
                when (value) {
                    is FloatArray -> value
                    // Raw bytes are read as little-endian 32-bit floats
                    is ByteArray -> try {
                        val floatBuffer =
                            ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
                        // remaining() is the byte count divided by four, rounded down, so 10 bytes
                        // give 2 floats and the last 2 bytes are ignored.
                        FloatArray(floatBuffer.remaining()).apply { floatBuffer.get(this) }
                    } catch (exception: Exception) {
                        XLog.e("[TranscriberModel] Parse error ==> $exception")
                        // This return leaves parse itself, not just the lambda, so one bad entry
                        // discards the whole config.
                        return null
                    }

                    else -> return null
                }
            }.toTypedArray()
            // Both an absent keywords list and a single non-String element give null, while an
            // empty list gives an empty array.
            val keywords = (argument["keywords"] as? List<*>)?.map { it as? String ?: return null }?.toTypedArray() ?: return null

            return TranscriberVolcengineConfigModel(
                appId,
                token,
                asrResourceId,
                ttsResourceId,
                appKey,
                asrAddress,
                ttsAddress,
                asrUri,
                ttsUri,
                interviewId,
                embeddings,
                fileDir,
                language,
                keywords
            )
        }
    }
}
