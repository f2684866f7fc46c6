/*
 * Tests voice enrolment on the interview channel. voice.analyze.start records from the microphone.
 * voice.analyze.stop answers the embeddings, null when there was no speech, or an error when
 * nothing is recording. voice.analyze.interview.mock embeds the items of a saved interview folder.
 */
package cn.bravedor.android.bravedor.media

import android.Manifest
import cn.bravedor.android.bravedor.INTERVIEW
import cn.bravedor.android.bravedor.Voices.silence
import cn.bravedor.android.bravedor.Voices.voiceA
import cn.bravedor.android.bravedor.example.DartSide
import cn.bravedor.android.bravedor.example.DartSide.Failure
import cn.bravedor.android.bravedor.example.DartSide.NotImplemented
import cn.bravedor.android.bravedor.example.DartSide.Success
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceAnalyzerTest {
    private val dart = DartSide()

    private fun analyze(method: String, arguments: Any? = null) = dart.call(INTERVIEW, method, arguments)

    @Test
    fun enrolmentGivesFourEmbeddingsASegmentAndTwoForTheTake() {
        // 4 s of audio in all, heard within the 5 s pass.
        dart.play(voiceA(1.5) + silence(1.0) + voiceA(1.5))
        assertEquals(Success(true), analyze("voice.analyze.start"))
        dart.pass(5000)
        val embeddings = (analyze("voice.analyze.stop") as Success).value as List<*>
        // Ten 32-float embeddings come back for the two spoken stretches.
        assertEquals(10, embeddings.size)
        assertTrue(embeddings.all { (it as FloatArray).size == 32 })
    }

    @Test
    fun aTakeStartedRightAfterStopLeavesTheStoppedTakeWhole() {
        dart.play(voiceA(1.5) + silence(1.0) + voiceA(1.5))
        assertEquals(Success(true), analyze("voice.analyze.start"))
        dart.pass(5000)
        // send does not wait, so the new start goes out while this stop's reply is pending; that
        // reply still holds all ten embeddings.
        val stopped = dart.send(INTERVIEW, "voice.analyze.stop")
        assertEquals(Success(true), analyze("voice.analyze.start"))
        assertEquals(10, ((dart.await(stopped) as Success).value as List<*>).size)
        // The first take used up the clip, so the second heard only zeros and stop answers null.
        assertEquals(Success(null), analyze("voice.analyze.stop"))
    }

    @Test
    fun enrolmentFailsWithoutSpeechRecordingOrPermission() {
        // stop with no take running is an error.
        assertEquals("RecordStatusError", (analyze("voice.analyze.stop") as Failure).code)
        assertEquals(Success(true), analyze("voice.analyze.start"))
        dart.pass(1000)
        // A second of zeros holds no speech, so stop succeeds with null.
        assertEquals(Success(null), analyze("voice.analyze.stop"))
        shadowOf(dart.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(Success(false), analyze("voice.analyze.start"))
    }

    @Test
    fun mockInterviewEmbedsAtMostTenIntervieweeItemsLongerThanTwoSeconds() {
        val dir = File(dart.app.filesDir, "mock").apply { mkdirs() }
        // Without data.raw, the folder gives FILE_NOT_FOUND.
        assertEquals("FILE_NOT_FOUND", (analyze("voice.analyze.interview.mock", mapOf("interview_dir" to dir.path)) as Failure).code)
        val pcm = voiceA(2.5)
        File(dir, "data.raw").writeBytes(
            ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(pcm) }.array()
        )
        fun item(role: String, end: String) = """{"content":"x","role":"$role","start_time":"00:00:00.000","end_time":"$end","source":"microphone"}"""
        // Only the twelve 2.4 s interviewee items pass: the interviewer item fails on role and the
        // 2.000 s one on length. At most ten are used, and 40 means four embeddings each.
        val items = listOf(item("interviewer", "00:00:02.400"), item("interviewee", "00:00:02.000")) +
            List(12) { item("interviewee", "00:00:02.400") }
        File(dir, "content.json").writeText(items.joinToString(",", "[", "]"))
        val embeddings = (analyze("voice.analyze.interview.mock", mapOf("interview_dir" to dir.path)) as Success).value as List<*>
        assertEquals(40, embeddings.size)
        assertEquals(NotImplemented, analyze("voice.analyze.interview.mock", mapOf("dir" to dir.path)))
    }
}
