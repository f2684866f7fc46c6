/*
 * Plays the Dart app and the user under Robolectric. Construction fetches the application, the
 * engine cached under "BraveDorFlutter" and a set-up MainActivity, then grants RECORD_AUDIO and
 * routes every shadowed AudioRecord read to the clip given to play. A call's reply is stored by
 * its result object, and await idles the main looper until that reply appears. play and the
 * microphone's reads share pcm and played under the instance lock. The companion converts PCM
 * files and JSON to and from channel values.
 */
package cn.bravedor.android.bravedor.example

import android.Manifest
import android.media.AudioRecord
import android.os.Looper
import cn.bravedor.android.bravedor.App
import cn.bravedor.android.bravedor.MainActivity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The Dart app's and the user's part, played under Robolectric: Robolectric has created App from
 * the manifest; this opens MainActivity, grants the microphone, plays PCM into it in real time,
 * sends method calls and waits for their replies while the main looper runs, and listens to the
 * transcription events.
 */
class DartSide {
    /**
     * Data classes and an object, so whole replies can be compared with assertEquals.
     */
    sealed interface Reply
    data class Success(val value: Any?) : Reply
    data class Failure(val code: String, val message: String?, val details: Any?) : Reply
    object NotImplemented : Reply

    val app = RuntimeEnvironment.getApplication() as App
    /**
     * The !! makes construction fail if nothing is cached under this key yet.
     */
    val engine = FlutterEngineCache.getInstance().get("BraveDorFlutter")!!
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val events = mutableListOf<Any?>()
    /**
     * played indexes the next sample of pcm; once it reaches pcm.size, reads give zeros.
     */
    private var pcm = ShortArray(0)
    private var played = 0

    init {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each AudioRecord gets its own source and its own clock, but all of them read this one
        // clip.
        ShadowAudioRecord.setSourceProvider { record -> microphone(record) }
    }

    /** Each event is kept in [events] and handed to [onEvent] as it comes. */
    fun listen(onEvent: (Any?) -> Unit = {}) {
        engine.dartExecutor.listen("com.bravedor.channel.transcription", null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events += event
                onEvent(event)
            }

            // An error event is stored as its error code alone.
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = success(errorCode)
            override fun endOfStream() {}
        })
    }

    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 30_000): Reply =
        await(send(channel, method, arguments), timeoutMs)

    /** Sends a method call without waiting: the function gives its reply once it has come, else null. */
    fun send(channel: String, method: String, arguments: Any? = null): () -> Reply? {
        var reply: Reply? = null
        engine.dartExecutor.invokeMethod(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Success(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Failure(errorCode, errorMessage, errorDetails)
            }
            override fun notImplemented() { reply = NotImplemented }
        })
        return { reply }
    }

    /**
     * Each turn idles the looper and sleeps 5 ms, so the default 30 000 ms allows at most about
     * 6000 turns before check throws.
     */
    fun await(reply: () -> Reply?, timeoutMs: Long = 30_000): Reply {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (reply() == null) {
            check(System.currentTimeMillis() < deadline) { "No reply in time" }
            runLooper()
        }
        return reply()!!
    }

    /** The value of a successful call. */
    fun value(channel: String, method: String, arguments: Any? = null): Any? =
        (call(channel, method, arguments) as Success).value

    /** Lets [ms] pass with the main looper running. */
    fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) runLooper()
    }

    /** The microphone plays these 16 kHz mono samples in real time, then silence. */
    @Synchronized
    fun play(samples: ShortArray) {
        // A new clip starts from its first sample; a read in progress finishes first, because it
        // holds the same lock.
        pcm = samples
        played = 0
    }

    fun play(file: File) = play(readPcm(file))

    fun logs(): String {
        // Runs the looper for 300 ms first, giving writes still pending from earlier calls time to
        // reach the files.
        pass(300)
        // Name order is date order for LogFileNameGenerator's yyyy-MM-dd names; without a Logs
        // folder, listFiles gives null and the !! throws.
        return File(app.filesDir, "Logs").listFiles()!!.sorted().joinToString("") { it.readText() }
    }

    private fun runLooper() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }

    @Synchronized
    private fun next(audio: ShortArray, offset: Int, size: Int) {
        // E.g. a 10-sample clip read in blocks of 8 gives 8 samples, then 2 samples and six zeros,
        // then only zeros.
        for (i in 0 until size) audio[offset + i] = if (played < pcm.size) pcm[played++] else 0
    }

    /** Reads come at real-time pace, as from a device; a read that the record's stop interrupts gives nothing. */
    private fun microphone(record: AudioRecord) = object : ShadowAudioRecord.AudioRecordSource {
        // The nanoTime by which the audio handed out so far would have been recorded, counted from
        // the first read.
        private var clock = 0L

        override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            if (clock == 0L) clock = System.nanoTime()
            // 8000 samples add 500 000 000 ns, half a second at 16 kHz.
            clock += size * 1_000_000_000L / 16_000
            while (System.nanoTime() < clock) {
                if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) return 0
                Thread.sleep(5)
            }
            next(audio, offset, size)
            return size
        }
    }

    companion object {
        /** A 16-bit little-endian PCM file's samples. */
        fun readPcm(file: File): ShortArray {
            val bytes = file.readBytes()
            // An odd trailing byte is dropped: 5 bytes give 2 samples.
            return ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        }

        /** A JSON value as Flutter's standard codec delivers it: numbers with a decimal point in an array make a float[]. */
        fun decode(json: String): Any? = fromJson(JSONTokener(json).nextValue())

        private fun fromJson(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> {
                val items = (0 until value.length()).map { fromJson(value.get(it)) }
                // [1, 2.5] gives floatArrayOf(1f, 2.5f), while [1, 2] and [] stay lists.
                if (items.isNotEmpty() && items.all { it is Number } && items.any { it is Double }) {
                    FloatArray(items.size) { (items[it] as Number).toFloat() }
                } else items
            }
            else -> value
        }

        /**
         * A null Failure message is left out, as JSONObject.put with null removes the key.
         */
        fun encode(value: Any?): String = when (value) {
            is Reply -> when (value) {
                is Success -> encode(value.value)
                is Failure -> JSONObject().put("error", value.code).put("message", value.message)
                    .put("details", JSONObject.wrap(value.details)).toString()
                NotImplemented -> "\"not implemented\""
            }
            null -> "null"
            else -> JSONObject.wrap(value).toString()
        }
    }
}
