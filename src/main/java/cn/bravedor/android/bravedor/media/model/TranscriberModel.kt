/*
 * Builds a transcription request model from a loosely typed argument map and returns null if any
 * required entry is missing or has the wrong type. Embeddings arrive either as float arrays or as
 * raw byte arrays, which are decoded into floats, and every keyword must be a string. Equality and
 * hashing are overridden so that embeddings are compared by content rather than by array
 * reference.
 */
package cn.bravedor.android.bravedor.media.model

import com.elvishew.xlog.XLog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.Serializable

@Serializable
data class TranscriberModel(
    val token: String,
    val region: String,
    val interviewID: String,
    val embeddings: Array<FloatArray>,
    val fileDir: String,
    val language: String,
    val keywords: Array<String>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TranscriberModel

        if (token != other.token) return false
        if (region != other.region) return false
        if (interviewID != other.interviewID) return false
        // contentDeepEquals compares each inner FloatArray element by element, so models built
        // from separate but equal arrays are equal.
        if (!embeddings.contentDeepEquals(other.embeddings)) return false
        if (fileDir != other.fileDir) return false
        if (language != other.language) return false

        return true
    }

    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + region.hashCode()
        result = 31 * result + interviewID.hashCode()
        // The deep content hash keeps hashCode consistent with the contentDeepEquals check in
        // equals.
        result = 31 * result + embeddings.contentDeepHashCode()
        result = 31 * result + fileDir.hashCode()
        result = 31 * result + language.hashCode()
        return result
    }

    companion object {
        fun parse(argument: Map<String, Any?>): TranscriberModel? {
            val token = argument["token"] as? String ?: return null
            val region = argument["region"] as? String ?: return null
            // The map key is spelled interviewId, while the constructor parameter is interviewID.
            val interviewId = argument["interviewId"] as? String ?: return null
            // Only the container type is checked here; each element's type is checked in the loop
            // below.
            val rawEmbeddings = argument["embeddings"] as? List<*> ?: return null
            val fileDir = argument["fileDir"] as? String ?: return null
            val language = argument["language"] as? String ?: return null
            val embeddings = mutableListOf<FloatArray>()
            for (embedding in rawEmbeddings) {
                if (embedding is FloatArray) {
                    embeddings.add(embedding)
                } else if (embedding is ByteArray) {
                    try {
                        // Raw bytes hold little-endian 32-bit floats
                        val floats = ByteBuffer.wrap(embedding).apply {
                            order(ByteOrder.LITTLE_ENDIAN)
                        }.asFloatBuffer().let {
                            // The float view holds size / 4 floats, so 8 bytes give 2 floats and
                            // any trailing bytes beyond a multiple of 4 are dropped.
                            FloatArray(it.remaining()).apply { it[this] }
                        }
                        embeddings.add(floats)
                    } catch (e: Exception) {
                        XLog.e("[TranscriberModel] Parse error ==> $e")
                        return null
                    }
                } else {
                    // An element that is neither a FloatArray nor a ByteArray rejects the whole
                    // map.
                    return null
                }
            }
            // Keywords are required, but an empty list is accepted and gives an empty array.
            val rawKeywords = argument["keywords"] as? List<*> ?: return null
            val keywords = mutableListOf<String>()
            for (keyword in rawKeywords) {
                if (keyword is String) {
                    keywords.add(keyword)
                } else {
                    return null
                }
            }
            // The collected lists are turned into arrays to match the constructor's array types.
            return TranscriberModel(
                token = token,
                region = region,
                interviewID = interviewId,
                embeddings = embeddings.toTypedArray(),
                fileDir = fileDir,
                language = language,
                keywords = keywords.toTypedArray()
            )
        }

        private fun ByteArray.toFloatArray(): List<Float> {
            return this.toList().chunked(4).map { byteList ->
                val byteBuffer = ByteBuffer.wrap(byteList.toByteArray())
                byteBuffer.float
            }
        }
    }
}
