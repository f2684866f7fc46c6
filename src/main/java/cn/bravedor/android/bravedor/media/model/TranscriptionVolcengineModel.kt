/*
 * Models one decoded Volcengine speech-recognition packet, whose nested classes mirror the JSON
 * nesting through their serial names. A packet carries sequence, size and last-package flags plus
 * a message holding audio duration and the recognition result, broken into utterances and words.
 */
package cn.bravedor.android.bravedor.media.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 火山引擎识别模型
 */
@Serializable
data class TranscriptionVolcengineModel(
    @SerialName("is_last_package")
    val isLastPackage: Boolean,
    @SerialName("payload_sequence")
    val payloadSequence: Int,
    @SerialName("payload_msg")
    val payloadMessage: PayloadMessage,
    @SerialName("payload_size")
    val payloadSize: Long
) {
    @Serializable
    data class PayloadMessage(
        @SerialName("audio_info")
        val audioInfo: AudioInfo,
        @SerialName("result")
        val result: Result
    ) {
        @Serializable
        data class AudioInfo(
            @SerialName("duration")
            val duration: Long
        )

        /**
         * Fields without defaults must be present when decoding; a missing utterances key yields
         * an empty list.
         */
        @Serializable
        data class Result(
            @SerialName("additions")
            val additions: Additions,
            @SerialName("text")
            val text: String,
            @SerialName("utterances")
            val utterances: List<Utterance> = listOf()
        ) {
            @Serializable
            data class Additions(
                @SerialName("log_id")
                val logID: String
            )

            /**
             * The time getters below derive scaled values from the raw fields, which keep the
             * serialized numbers.
             */
            @Serializable
            data class Utterance(
                @SerialName("definite")
                val definite: Boolean,
                @SerialName("end_time")
                val rawEndTime: Long,
                @SerialName("start_time")
                val rawStartTime: Long,
                @SerialName("text")
                val text: String,
                @SerialName("words")
                val words: List<Word> = listOf()
            ) {
                // 原始时间乘以 10000 换算，非正值视为 0
                val startTime get() = if (rawStartTime > 0) rawStartTime * 10000 else 0
                /**
                 * For example, a raw end of 1500 gives 15000000.
                 */
                val endTime get() = if (rawEndTime > 0) rawEndTime * 10000 else 0
                /**
                 * Raw 1000 to 1500 gives 5000000; an end before the start, such as a non-positive
                 * raw end with a positive start, gives 0, never a negative value.
                 */
                val duration get() = if (endTime >= startTime) endTime - startTime else 0

                /**
                 * Word times stay as decoded, with no scaling or clamping, unlike the utterance
                 * getters.
                 */
                @Serializable
                data class Word(
                    @SerialName("end_time")
                    val endTime: Long,
                    @SerialName("start_time")
                    val startTime: Long,
                    @SerialName("text")
                    val text: String
                )
            }
        }
    }
}
