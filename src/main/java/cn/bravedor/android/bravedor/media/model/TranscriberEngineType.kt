/*
 * Maps engine names to enum constants by matching each constant's @SerialName value, so tryParse
 * accepts the same strings the serializer writes and returns null for null or unknown input.
 */
package cn.bravedor.android.bravedor.media.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TranscriberEngineType {
    @SerialName("azure")
    azure,

    @SerialName("volcengine")
    volcengine;

    companion object {
        fun tryParse(rawValue: String?): TranscriberEngineType? {
            if (rawValue == null) {
                return null
            }
            for (candidate in TranscriberEngineType.entries) {
                // Uses reflection to read the annotation from the enum's static field named after
                // the constant.
                if (candidate.javaClass.getField(candidate.name)
                        .getAnnotation(SerialName::class.java)?.value == rawValue
                ) {
                    return candidate
                }
            }
            return null
        }
    }
}
