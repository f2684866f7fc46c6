/*
 * Runs a calls script against the app under Robolectric. It builds a DartSide, prints every
 * transcription event as JSON and carries out each non-blank, non-# line in order, then ends by
 * printing the app's log files. A line splits on whitespace into at most four words, so a call's
 * JSON argument may contain spaces.
 */
package cn.bravedor.android.bravedor.example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: the app as the Dart side drives it, on a calls file given as -Dcalls=FILE. Lines:
 * `call CHANNEL METHOD [JSON]`, `mic FILE` (16 kHz mono 16-bit little-endian PCM), `wait MS`,
 * and `#` comments.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val dart = DartSide()
        println("entrypoint arguments: ${dart.engine.dartExecutor.entrypointArgs}")
        println("MainActivity runs on the cached engine: ${dart.activity.flutterEngine === dart.engine}")
        dart.listen { println("event ${DartSide.encode(it)}") }
        // Without -Dcalls the run fails at once.
        val calls = File(System.getProperty("calls") ?: error("Give the calls file with -Dcalls=FILE"))
        for (line in calls.readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> {
                    // With no JSON word, the call's arguments are null.
                    val arguments = words.getOrNull(3)?.let { DartSide.decode(it) }
                    println("> ${words[2]} ${DartSide.encode(dart.call(words[1], words[2], arguments))}")
                }
                "mic" -> dart.play(File(words[1]))
                "wait" -> dart.pass(words[1].toLong())
                else -> error("Unknown line: $line")
            }
        }
        println("app log (${File(dart.app.filesDir, "Logs")}):")
        print(dart.logs())
    }
}
