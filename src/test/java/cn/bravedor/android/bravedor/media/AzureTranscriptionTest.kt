/*
 * Prepares Azure, plays three seconds of voice, starts and waits for the error event, then stops
 * and releases. The audio is still saved to data.raw, while content.json holds an empty array.
 */
package cn.bravedor.android.bravedor.media

import cn.bravedor.android.bravedor.INTERVIEW
import cn.bravedor.android.bravedor.Voices.voiceA
import cn.bravedor.android.bravedor.example.DartSide
import cn.bravedor.android.bravedor.example.DartSide.Success
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live transcription with Azure: the real Speech SDK runs up to the connection, which no machine here can make. */
@RunWith(RobolectricTestRunner::class)
class AzureTranscriptionTest {
    @Test
    fun azureTranscriptionRecordsAndReportsTheFailedConnection() {
        val dart = DartSide().apply { listen() }
        val dir = File(dart.app.filesDir, "azure")
        val id = mapOf("interview_id" to "a1")
        fun interview(method: String, arguments: Any? = id) = dart.call(INTERVIEW, method, arguments)
        // Unlike Volcengine, Azure takes only a token and a region as credentials, beside the
        // shared fields.
        val azure = id + mapOf(
            "runtimeType" to "azure", "token" to "token", "region" to "eastasia", "embeddings" to listOf(FloatArray(32)),
            "file_dir" to dir.path, "language" to "en-US", "keywords" to listOf("Kotlin"),
        )
        assertEquals(Success(true), interview("transcription.prepare", azure))
        dart.play(voiceA(3.0))
        assertEquals(Success(true), interview("transcription.start"))
        val error = mapOf("event" to "error", "interview_id" to "a1", "code" to "recognition_failed")
        // Polls in 100 ms steps at most 100 times, so the error has about ten seconds to come.
        for (i in 0 until 100) if (error !in dart.events) dart.pass(100)
        // The error is the only event: no text came before it.
        assertEquals(listOf(error), dart.events)
        assertEquals(Success(true), interview("transcription.stop"))
        // The file is non-empty: recording went on although recognition failed.
        assertTrue(File(dir, "data.raw").length() > 0)
        assertEquals("[]", File(dir, "content.json").readText())
        assertEquals(Success(true), interview("transcription.release"))
    }
}
