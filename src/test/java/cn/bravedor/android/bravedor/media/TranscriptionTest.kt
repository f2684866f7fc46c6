/*
 * Tests Volcengine transcription over the interview channel. Most tests prepare with an embedding
 * from the sherpa-onnx extractor, play synthetic voices, start, let real time pass and stop. They
 * then check the events, data.raw and content.json; map events with a role are final phrases. The
 * rest feed engine messages to a transcriber, format timestamps or check prepare.
 */
package cn.bravedor.android.bravedor.media

import cn.bravedor.android.bravedor.INTERVIEW
import cn.bravedor.android.bravedor.Voices.floats
import cn.bravedor.android.bravedor.Voices.silence
import cn.bravedor.android.bravedor.Voices.voiceA
import cn.bravedor.android.bravedor.Voices.voiceB
import cn.bravedor.android.bravedor.example.DartSide
import cn.bravedor.android.bravedor.example.DartSide.NotImplemented
import cn.bravedor.android.bravedor.example.DartSide.Success
import cn.bravedor.android.bravedor.media.model.InterviewRole
import cn.bravedor.android.bravedor.media.model.TranscriberVolcengineConfigModel
import cn.bravedor.android.bravedor.media.model.TranscriptionModel
import com.k2fsa.sherpa.onnx.SpeakerRecognition
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live transcription with Volcengine through the interview channel. */
@RunWith(RobolectricTestRunner::class)
class TranscriptionTest {
    private val dart = DartSide().apply { listen() }
    private val dir = File(dart.app.filesDir, "interview")
    private val id = mapOf("interview_id" to "i1")

    private fun interview(method: String, arguments: Any? = id) = dart.call(INTERVIEW, method, arguments)

    /**
     * Voice A is enrolled by default; the first test shows speech matching it labelled interviewee
     * and voice B labelled interviewer.
     */
    private fun volcengine(voiceprint: ShortArray = voiceA(2.0)) = id + mapOf(
        "runtimeType" to "volcengine", "app_id" to "app", "token" to "token", "asr_resource_id" to "asr",
        "tts_resource_id" to "tts", "app_key" to "key", "asr_address" to "wss://asr", "tts_address" to "wss://tts",
        "asr_uri" to "/asr", "tts_uri" to "/tts", "file_dir" to dir.path, "language" to "en-US",
        "keywords" to listOf("Kotlin"), "embeddings" to listOf(embedding(voiceprint)),
    )

    /**
     * Samples become floats in [-1, 1) and go through the extractor at 16 kHz.
     */
    private fun embedding(pcm: ShortArray): FloatArray {
        val stream = SpeakerRecognition.extractor.createStream()
        stream.acceptWaveform(floats(pcm), 16000)
        return SpeakerRecognition.extractor.compute(stream)
    }

    /** Prepares and starts a transcription on this microphone input, lets it run, and stops it. */
    private fun transcribe(pcm: ShortArray, duringMs: Long, during: () -> Unit = {}, afterMs: Long = 0) {
        assertEquals(Success(true), interview("transcription.prepare", volcengine()))
        // The clip is set after prepare and before start, so recording begins at its first sample.
        dart.play(pcm)
        assertEquals(Success(true), interview("transcription.start"))
        dart.pass(duringMs)
        during()
        dart.pass(afterMs)
        assertEquals(Success(true), interview("transcription.stop"))
    }

    private fun finals() = dart.events.filterIsInstance<Map<*, *>>().filter { "role" in it }

    private fun recorded() = DartSide.readPcm(File(dir, "data.raw"))

    @Test
    fun transcriptionTellsTheRolesAndSavesTheInterview() {
        // The interviewee's phrase starts at 3.2 s, a time at which no byte offset is exact in floating point.
        val pcm = voiceB(2.0) + silence(1.2) + voiceA(2.5) + silence(1.0)
        // The clip is 6.7 s, 107 200 samples at 16 kHz; 8 s of running plays it all, followed by
        // zeros.
        transcribe(pcm, 8000)
        assertTrue(dart.events.any { it is Map<*, *> && "content" in it && "role" !in it })
        assertEquals(listOf("interviewer", "interviewee"), finals().map { it["role"] })
        // The recording begins with exactly the clip; copyOf cuts off the trailing zeros that
        // follow it.
        assertArrayEquals(pcm, recorded().copyOf(pcm.size))
        val content = JSONArray(File(dir, "content.json").readText())
        assertEquals(2, content.length())
        val saved = content.getJSONObject(1)
        assertEquals("interviewee" to "microphone", saved.getString("role") to saved.getString("source"))
        // The interviewee phrase spans 2 + 1.2 = 3.2 s to 3.2 + 2.5 = 5.7 s.
        assertEquals("00:00:03.200" to "00:00:05.700", saved.getString("start_time") to saved.getString("end_time"))
        assertEquals(Success(true), interview("transcription.release"))
        // After release the interview is unknown again, so start answers false.
        assertEquals(Success(false), interview("transcription.start"))
    }

    @Test
    fun mutedStretchIsSilenceWithNoPhrase() {
        // Mute comes 1.5 s into the 7 s clip and unmute 2 s later; 4.5 s more let the rest play.
        transcribe(voiceA(6.0) + silence(1.0), 1500, {
            assertEquals(Success(true), interview("transcription.mute"))
            dart.pass(2000)
            assertEquals(Success(true), interview("transcription.unmute"))
        }, afterMs = 4500)
        // Each read of the microphone is 8000 samples, muted or not as a whole.
        val silent = recorded().toList().chunked(8000).map { block -> block.all { it == 0.toShort() } }
        // A block index times 8000 is a sample offset: a first silent block at index 3 means
        // muting began at sample 24 000.
        val muteStart = silent.indexOf(true) * 8000
        val muteEnd = (muteStart / 8000 until silent.size).first { !silent[it] } * 8000
        // At least 16 000 samples, one second, are muted out of two seconds of muting in real
        // time.
        assertTrue(muteEnd - muteStart >= 16000)
        // Times are in 100 ns units, and one 16 kHz sample lasts 62.5 µs, so dividing by 625 gives
        // sample offsets.
        val phrases = finals().map { (it["start_time"] as Long) / 625 to (it["end_time"] as Long) / 625 }
        assertEquals(2, phrases.size)
        // Each phrase lies wholly before or wholly after the muted stretch.
        assertTrue(phrases.all { (start, end) -> end <= muteStart || start >= muteEnd })
        assertEquals(Success(false), interview("transcription.mute"))
    }

    @Test
    fun mockRolesTakeThePlaceOfClassification() {
        // The interviewee mock covers the first voice-B phrase (0 to 1.5 s); the switch to the
        // interviewer mock comes at 3.2 s, before the second phrase at 3.5 s.
        transcribe(voiceB(1.5) + silence(2.0) + voiceB(1.5) + silence(1.0), 0, {
            assertEquals(Success(true), interview("transcription.mock.toggle.interviewee"))
            dart.pass(3200)
            assertEquals(Success(true), interview("transcription.mock.toggle.interviewer"))
        }, afterMs = 3000)
        assertEquals(listOf("interviewee"), finals().map { it["role"] })
        assertEquals(1, JSONArray(File(dir, "content.json").readText()).length())
    }

    @Test
    fun timestampsAreHoursMinutesSecondsAndMilliseconds() {
        // 36 615 000 000 units of 100 ns are 3661.5 s: one hour, one minute and 1.5 s.
        assertEquals("01:01:01.500", TranscriptionModel.formatTimestamp(36_615_000_000))
        assertEquals("00:00:04.380", TranscriptionModel.formatTimestamp(43_800_000))
    }

    @Test
    fun engineMessagesDropDuplicatesAndUndecodablePayloadsAndReportErrors() {
        // Built directly, outside the channel; the interviewee mock fixes the role, so no voice
        // matching is needed.
        val transcriber = SpeechTranscriberVolcengine(TranscriberVolcengineConfigModel.parse(volcengine())!!)
        transcriber.toggleMockInterviewRole(InterviewRole.INTERVIEWEE)
        fun message(type: Int, json: String) = json.toByteArray().let { transcriber.onSpeechMessage(type, it, it.size) }
        fun result(utterance: String) =
            """{"audio_info":{"duration":900},"result":{"additions":{"log_id":"l"},"text":"t","utterances":[$utterance]}}"""
        // Engine times are milliseconds: 100 and 900 become 1 000 000 and 9 000 000 in the event.
        val phrase = result("""{"start_time":100,"end_time":900,"definite":true,"text":"hello"}""")
        message(1204, phrase)
        message(1204, phrase)
        // Times of -1, a payload that is not JSON and an empty result give no event; type 1003
        // with no payload gives the error event.
        message(1204, result("""{"start_time":-1,"end_time":-1,"definite":true,"text":"untimed"}"""))
        message(1204, "{not json")
        message(1204, """{"result":{}}""")
        transcriber.onSpeechMessage(1003, null, 0)
        dart.pass(100)
        assertEquals(
            listOf(
                mapOf("content" to "hello", "role" to "interviewee", "start_time" to 1_000_000L, "end_time" to 9_000_000L),
                mapOf("event" to "error", "interview_id" to "i1", "code" to "recognition_failed"),
            ),
            dart.events,
        )
    }

    @Test
    fun prepareRefusesUnknownEnginesAndBadArguments() {
        val good = volcengine()
        // Each variant breaks one thing: an unknown runtimeType, a missing field, a non-numeric
        // embedding or a non-string keyword. Each answers false, not an error.
        assertEquals(Success(false), interview("transcription.prepare", good + ("runtimeType" to "whisper")))
        assertEquals(Success(false), interview("transcription.prepare", good - "app_id"))
        assertEquals(Success(false), interview("transcription.prepare", good + ("embeddings" to listOf("x"))))
        assertEquals(Success(false), interview("transcription.prepare", good + ("keywords" to listOf(1))))
        val azure = id + mapOf(
            "runtimeType" to "azure", "token" to "t", "region" to "r", "embeddings" to listOf(byteArrayOf(0, 0, -128, 63)),
            "file_dir" to dir.path, "language" to "en-US", "keywords" to listOf("Kotlin"),
        )
        assertEquals(Success(true), interview("transcription.prepare", azure))
        assertEquals(Success(false), interview("transcription.prepare", azure - "token"))
        assertEquals(Success(false), interview("transcription.prepare", azure + ("keywords" to listOf(2))))
        // Without interview_id the call is not handled and comes back NotImplemented.
        assertEquals(NotImplemented, interview("transcription.prepare", good - "interview_id"))
        assertEquals(Success(false), interview("transcription.start", mapOf("interview_id" to "unknown")))
        assertEquals(Success(false), interview("transcription.stop", mapOf("interview_id" to "unknown")))
    }
}
