/*
 * Holds one transcribed speech segment (text, speaker role, start and end times, source) and turns
 * it into two output shapes. toMap round-trips the object through kotlinx JSON to get a plain map
 * keyed by the serialized names, while toJsonFileResult builds JSON elements with both times
 * rendered as clock strings by formatTimestamp.
 */
package cn.bravedor.android.bravedor.media.model

import com.elvishew.xlog.XLog
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

@Serializable
data class TranscriptionModel(
    val content: String? = null,
    @SerialName("role") val interviewRole: InterviewRole? = null,
    @SerialName("start_time") val startAt: Long,
    @SerialName("end_time") val endAt: Long,
    val source: String = "microphone",
) {

    fun toMap(): Map<String, Any?>? {
        return try {
            // With the default Json configuration, properties still equal to their defaults, such
            // as a null content or source "microphone", are left out of the resulting map.
            val jsonObject = Json.decodeFromString(JsonObject.serializer(), Json.encodeToString(serializer(), this))
            jsonObject.entries.associate { (key, value) ->
                key to when (value) {
                    is JsonPrimitive -> when {
                        value.isString -> value.content
                        // Long is tried before double, so 12345 stays a Long and only 1.5 becomes
                        // a Double.
                        value.longOrNull != null -> value.long
                        value.doubleOrNull != null -> value.double
                        else -> value.content
                    }
                    is JsonArray -> value.map { (it as JsonPrimitive).content }
                    is JsonObject -> value.toMap()
                    else -> value
                }
            }
        } catch (e: Exception) {
            // Any encode or decode failure is logged and yields null instead of throwing.
            XLog.e("[TranscriptionM] Failed to decode to map: ${e.message}")
            null
        }
    }

    fun toJsonFileResult(): Map<String, JsonElement>? {
        // Segments lacking content or role produce no file entry at all.
        val contentNonNull = content ?: return null
        val roleNonNull = interviewRole ?: return null

        return mapOf(
            "content" to JsonPrimitive(contentNonNull),
            "role" to JsonPrimitive(roleNonNull.name.lowercase()),
            "start_time" to JsonPrimitive(formatTimestamp(startAt)),
            "end_time" to JsonPrimitive(formatTimestamp(endAt)),
            "source" to JsonPrimitive(source)
        )
    }

    companion object {

        // Timestamps are in 100-nanosecond units.
        fun formatTimestamp(timestamp: Long): String {
            // Example: 36_615_000_000 gives 3661.5 seconds, so hours 1, minutes 1, secs 1, ms
            // 3_661_500 % 1000 = 500, yielding "01:01:01.500".
            val totalSeconds = timestamp / 1E07
            val hours = (totalSeconds / 3600).toInt()
            val minutes = ((totalSeconds % 3600) / 60).toInt()
            val secs = (totalSeconds % 60).toInt()
            val ms = (timestamp / 10_000 % 1000).toInt()
            return String.format("%02d:%02d:%02d.%03d", hours, minutes, secs, ms)
        }
    }
}
