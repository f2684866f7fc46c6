/*
 * Captures 16 kHz mono microphone audio into data.raw inside config.fileDir, passes each chunk to
 * a speech-to-text engine that subclasses supply, and labels each final transcript as interviewer
 * or interviewee by voice. prepare builds the directory, engine, AudioRecord and speaker models in
 * that order, and startRecording then runs a read loop that feeds the engine and appends to the
 * file. For a final result, its time span is read back from data.raw, optionally denoised, and
 * matched against one enrolled voice. Results reach Flutter through InterviewAudioChannel on the
 * main thread, and stopRecording tears everything down once and writes content.json.
 */
package cn.bravedor.android.bravedor.media

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.app.ActivityCompat
import cn.bravedor.android.bravedor.App
import cn.bravedor.android.bravedor.flutter.InterviewAudioChannel
import cn.bravedor.android.bravedor.media.model.InterviewRole
import cn.bravedor.android.bravedor.media.model.TranscriberConfigModel
import cn.bravedor.android.bravedor.media.model.TranscriptionModel
import com.elvishew.xlog.XLog
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiser
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserConfig
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserGtcrnModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserModelConfig
import com.k2fsa.sherpa.onnx.SpeakerRecognition
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

open class SpeechTranscriberBase(open val config: TranscriberConfigModel) {
    companion object {
        const val SAMPLE_RATE = 16000
        const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /**
         * Computed once for the whole class; the same value sizes the AudioRecord and is the
         * length of each read in startRecording.
         */
        val BUFFER_SIZE = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
        )
    }

    /**
     * Volatile because the recording coroutine, the classifier thread and the caller each read
     * these flags without a lock.
     */
    @Volatile
    private var isRecording = false
    private var audioRecord: AudioRecord? = null
    private var recordingJob: Job? = null

    /**
     * Set once by stopRecording and never cleared, so an instance runs a single session;
     * afterwards setMuted refuses and errors are no longer reported.
     */
    @Volatile
    private var hasStopped = false

    @Volatile
    private var isMuted = false

    private var audioFile: File? = null
    private var transcriptionResultFile: File? = null
    internal var audioFileOutputStream: FileOutputStream? = null
    private var randomAccessFile: RandomAccessFile? = null
    private var denoiser: OfflineSpeechDenoiser? = null

    /**
     * Cleared at stop so late engine callbacks and queued classifications drop their results
     * instead of emitting them after teardown.
     */
    @Volatile
    internal var acceptsRecognitionResults = true
    /**
     * The write lock guards appends to and closing of data.raw; the read lock guards
     * extractAudioData, so the file cannot be closed in the middle of a read.
     */
    private val rwLock = ReentrantReadWriteLock()
    private val readLock = rwLock.readLock()
    private val writeLock = rwLock.writeLock()

    @Volatile
    var mockSpeakingRole: InterviewRole? = null
    /**
     * Filled from the caller's thread and the classifier thread, then serialized to content.json
     * by stopRecording after classification has finished.
     */
    private val transcriptionResults = ConcurrentLinkedQueue<TranscriptionModel>()


    // MARK: - Public Methods
    fun prepare(): Boolean {
        // Short-circuits: if one step returns false, the later steps are not run.
        return setupRecordDir() && setupSTTEngine() && setupMicrophone() && setupSherpa()
    }

    fun startRecording(): Boolean {
        try {
            // The engine must be started before the microphone so the first chunk has somewhere to
            // go.
            if (!startSTTEngine()) return false
            audioRecord?.startRecording()
            isRecording = true
        } catch (e: Exception) {
            XLog.e("[SpeechTranscriberBase] Failed to start recording ==> $e")
            return false
        }

        recordingJob = recordingScope.launch {
            try {
                while (isRecording) {
                    val record = audioRecord ?: break
                    val shortBuffer = ShortArray(BUFFER_SIZE)

                    val readCount = record.read(shortBuffer, 0, BUFFER_SIZE)
                    // A blocking read may return after stopRecording has stopped the AudioRecord;
                    // this check keeps that chunk from being processed.
                    if (!isRecording) break

                    if (readCount > 0) {
                        // Splits each 16-bit sample into two little-endian bytes, low byte first;
                        // for example 0x1234 becomes 0x34 then 0x12.
                        val byteBuffer = ByteArray(readCount * 2)
                        for (i in byteBuffer.indices) {
                            byteBuffer[i] = if (i % 2 == 0) {
                                (shortBuffer[i / 2].toInt()).toByte()
                            } else {
                                (shortBuffer[i / 2].toInt() shr 8).toByte()
                            }
                        }
                        // When muted, zeros of the same length are written, so byte offsets in
                        // data.raw keep matching elapsed time for extractAudioData.
                        val data = if (isMuted) ByteArray(readCount * 2) else byteBuffer
                        onListeningAudioData(data)
                        // The append holds the write lock so it never overlaps a read-back in
                        // extractAudioData or the close in stopRecording.
                        withContext(Dispatchers.IO) {
                            writeLock.withLock {
                                audioFileOutputStream?.write(data)
                            }
                        }
                    } else if (readCount < 0) {
                        XLog.e("[SpeechTranscriberBase] Failed to read audio ==> $readCount")
                        reportTranscriptionError("recording_read_failed")
                        break
                    }
                }
            } catch (e: Exception) {
                // An exception raised after stopping is treated as part of teardown and is not
                // reported.
                if (isRecording) {
                    XLog.e("[SpeechTranscriberBase] Failed while recording ==> $e")
                    reportTranscriptionError("recording_failed")
                }
            }
        }
        return true
    }

    fun toggleMockInterviewRole(role: InterviewRole) {
        mockSpeakingRole = role
    }

    fun setMuted(muted: Boolean): Boolean {
        // Only allowed while a session is running.
        if (hasStopped || !isRecording) return false

        isMuted = muted
        return true
    }

    /**
     * Teardown order matters: stopping the AudioRecord unblocks the pending read, and joining the
     * loop before releasing the record means no read touches a released object.
     */
    fun stopRecording() {
        if (hasStopped) return
        hasStopped = true
        isRecording = false
        acceptsRecognitionResults = false
        // Drops any event still queued for the main thread.
        uiJob.cancel()
        try {
            audioRecord?.stop()
        } catch (e: Exception) {
            XLog.e("[SpeechTranscriberBase] Failed to stop AudioRecord ==> $e")
        }
        runBlocking { recordingJob?.join() }
        recordingJob = null
        try {
            stopSTTEngine()
        } catch (e: Exception) {
            XLog.e("[SpeechTranscriberBase] Failed to stop STT engine ==> $e")
        }

        try {
            audioRecord?.release()
        } catch (e: Exception) {
            XLog.e("[SpeechTranscriberBase] Failed to release AudioRecord ==> $e")
        } finally {
            audioRecord = null
        }

        // Also stop classifying and recognizing
        runBlocking { classifyingJob.cancelAndJoin() }

        // Close all file storage references
        writeLock.withLock {
            try {
                audioFileOutputStream?.close()
                audioFileOutputStream = null
                randomAccessFile?.close()
                randomAccessFile = null
            } catch (e: Exception) {
                XLog.e("[SpeechTranscriberBase] Failed to close recording files ==> $e")
            }
        }

        try {
            denoiser?.release()
        } catch (e: Exception) {
            XLog.e("[SpeechTranscriberBase] Failed to release denoiser ==> $e")
        } finally {
            denoiser = null
        }

        // Serialize all results
        try {
            // Runs last, once no classification can add further results; results whose
            // toJsonFileResult is null are left out.
            transcriptionResultFile?.writeText(
                Json.encodeToString(
                    ListSerializer(JsonObject.serializer()),
                    transcriptionResults.mapNotNull { it.toJsonFileResult()?.let(::JsonObject) }
                )
            )
        } catch (e: Exception) {
            XLog.e("[SpeechTranscriberBase] Failed to save transcription result ==> $e")
        }
    }

    fun release() {
        // stopRecording is a no-op if it already ran, so release can follow an explicit stop.
        stopRecording()
        releaseSTTEngine()
    }

    // MARK: - Private Methods
    private fun setupMicrophone(): Boolean {
        val granted = ActivityCompat.checkSelfPermission(
            App.sharedInstance,
            Manifest.permission.RECORD_AUDIO,
        )
        if (granted != PackageManager.PERMISSION_GRANTED) {
            XLog.e("[SpeechTranscriberBase] Check permission failed ==> $granted")
            return false
        }

        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
            BUFFER_SIZE,
        )
        return true
    }

    private fun setupRecordDir(): Boolean {
        val folder = File(config.fileDir)
        try {
            // Any earlier session in the same directory is deleted before a fresh one is created.
            if (folder.exists() && !folder.deleteRecursively()) {
                XLog.e("[SpeechTranscriberBase] Can not delete existed dir.")
                return false
            }
            if (!folder.mkdirs()) {
                XLog.e("[SpeechTranscriberBase] Can not create folder recursively")
                return false
            }
            File(folder, "data.raw").also {
                audioFile = it
                if (!it.createNewFile()) {
                    XLog.e("[SpeechTranscriberBase] Can not create data.raw")
                    return false
                }
                audioFileOutputStream = FileOutputStream(it)
                try {
                    // Opens a read-only handle on the same file; the bytes appended through
                    // audioFileOutputStream are read back through it by extractAudioData.
                    randomAccessFile = RandomAccessFile(it, "r")
                } catch (e: Exception) {
                    XLog.e("[SpeechTranscriberBase] Failed to create RandomAccessFile: ${e.message}")
                    return false
                }
            }
            // Only the path is set here; the file is written by stopRecording.
            transcriptionResultFile = File(folder, "content.json")
            return true
        } catch (e: Exception) {
            XLog.e("[SpeechTranscriberBase] Failed to setup dir ==> $e")
            return false
        }
    }

    private fun setupSherpa(): Boolean {
        SpeakerRecognition.initExtractor(App.sharedInstance.assets)
        if (SpeakerRecognition._extractor == null) return false
        if (SpeakerRecognition._manager == null) return false
        // Clears all enrolled speakers so that only the voice from config.embeddings can match in
        // recognizedResult.
        SpeakerRecognition.manager.allSpeakerNames().forEach { name ->
            SpeakerRecognition.manager.remove(name)
        }
        SpeakerRecognition.manager.add("BraveDor", config.embeddings)

        val processors = Runtime.getRuntime().availableProcessors()
        denoiser = OfflineSpeechDenoiser(
            App.sharedInstance.assets, OfflineSpeechDenoiserConfig(
                model = OfflineSpeechDenoiserModelConfig(
                    gtcrn = OfflineSpeechDenoiserGtcrnModelConfig("models/gtcrn_simple.onnx"),
                    numThreads = max(2, processors / 2),
                )
            )
        )
        return true
    }

    /**
     * This and the following open hooks throw in the base class, so a subclass must override all
     * five.
     */
    open fun setupSTTEngine(): Boolean {
        throw Exception()
    }

    open fun startSTTEngine(): Boolean {
        throw Exception()
    }

    /**
     * Called on the recording coroutine with each chunk of little-endian 16-bit PCM (zeros when
     * muted) before it is appended to data.raw.
     */
    open suspend fun onListeningAudioData(data: ByteArray) {
        throw Exception()
    }

    open fun stopSTTEngine() {
        throw Exception()
    }

    open fun releaseSTTEngine() {
        throw Exception()
    }

    /**
     * Sends an interim transcript with no role; it is shown but never stored in
     * transcriptionResults.
     */
    fun recognizingTempResult(content: String?, startAt: Long, duration: Long) {
        if (!acceptsRecognitionResults) return

        TranscriptionModel(
            content = content,
            interviewRole = null,
            startAt = startAt,
            endAt = startAt + duration
        ).let {
            // The flag is checked again on the main thread because stop may have happened after
            // the launch was queued.
            uiScope.launch {
                if (acceptsRecognitionResults) {
                    InterviewAudioChannel.eventStreamHandler.eventSink?.success(it.toMap())
                }
            }
        }
    }

    private fun extractAudioData(
        startAt: Long,
        endAt: Long,
    ): FloatArray {
        // Offsets are in 100 ns units; 16-bit mono PCM at SAMPLE_RATE. Whole samples, so the
        // seek never lands inside one.
        val startByte = startAt * SAMPLE_RATE / 10_000_000 * AUDIO_FORMAT
        // For example, 5,000,000 units (0.5 s) give 0.5 × 32,000 = 16,000 bytes; the read may
        // return fewer near the end of the file.
        val byteCount =
            ((endAt - startAt).toDouble() * 1E-07 * (AUDIO_FORMAT * SAMPLE_RATE)).toInt()
        readLock.withLock {
            try {
                val file = randomAccessFile ?: return floatArrayOf()
                file.seek(startByte)
                val byteArray = ByteArray(byteCount)
                val bytesRead = file.read(byteArray)
                // Also covers -1, which is returned when the seek lands at or past the end of the
                // file.
                if (bytesRead <= 0) {
                    XLog.e("[SpeechTranscriberBase] Failed to read audio data: no bytes read")
                    return floatArrayOf()
                }

                // An odd trailing byte is dropped, since only whole samples are rebuilt.
                val shortArray = ShortArray(bytesRead / 2)
                for (i in shortArray.indices) {
                    val lowByte = byteArray[i * 2].toInt() and 0xFF
                    val highByte = byteArray[i * 2 + 1].toInt() and 0xFF
                    shortArray[i] = ((highByte shl 8) or lowByte).toShort()
                }

                // Scales to floats in [-1, 1), the form the denoiser and the speaker extractor
                // take.
                return shortArray.map { it / 32768.0f }
                    .toFloatArray()
            } catch (e: Exception) {
                XLog.e("[SpeechTranscriberBase] Failed to read audio data: ${e.message}")
                return floatArrayOf()
            }
        }
    }

    /**
     * startAt and duration use the same 100 ns units that extractAudioData expects; empty results
     * are dropped.
     */
    fun recognizedResult(content: String?, startAt: Long, duration: Long) {
        if (!acceptsRecognitionResults) {
            return
        }

        if (content.isNullOrEmpty()) {
            return
        }

        val endAt = startAt + duration

        // With a mocked role the voice check is skipped and the result is stored and emitted at
        // once.
        if (mockSpeakingRole != null) {
            TranscriptionModel(
                content = content,
                interviewRole = mockSpeakingRole,
                startAt = startAt,
                endAt = endAt,
            ).let { model ->
                val map = model.toMap()
                transcriptionResults.add(model)
                uiScope.launch {
                    if (acceptsRecognitionResults) {
                        InterviewAudioChannel.eventStreamHandler.eventSink?.success(map)
                    }
                }
            }
        } else {
            // Classification reads audio from disk and runs models, so it is queued off the
            // caller's thread.
            classifyingScope.launch {
                if (!acceptsRecognitionResults) {
                    return@launch
                }

                val samples = extractAudioData(startAt, endAt)
                if (samples.isEmpty()) {
                    return@launch
                }

                // If there is no denoiser, the raw samples are used instead.
                val denoised = denoiser?.run(samples, sampleRate = SAMPLE_RATE)
                val stream = SpeakerRecognition.extractor.createStream()
                denoised?.let {
                    stream.acceptWaveform(it.samples, sampleRate = SAMPLE_RATE)
                } ?: stream.acceptWaveform(samples, sampleRate = SAMPLE_RATE)
                stream.inputFinished()
                val embeddings = SpeakerRecognition.extractor.compute(stream)
                // A match with the single enrolled voice marks the speaker as INTERVIEWEE, and no
                // match marks INTERVIEWER.
                val searched = SpeakerRecognition.manager.search(embeddings, threshold = 0.5F)
                stream.release()
                val model =
                    if (searched.isEmpty()) {
                        TranscriptionModel(
                            content = content,
                            interviewRole = InterviewRole.INTERVIEWER,
                            startAt = startAt,
                            endAt = endAt
                        )
                    } else {
                        TranscriptionModel(
                            content = content,
                            interviewRole = InterviewRole.INTERVIEWEE,
                            startAt = startAt,
                            endAt = endAt
                        )
                    }

                // Checked again because stop may have begun during the model work.
                if (!acceptsRecognitionResults) {
                    return@launch
                }

                transcriptionResults.add(model)
                model.toMap().let { r ->
                    uiScope.launch {
                        if (acceptsRecognitionResults) {
                            InterviewAudioChannel.eventStreamHandler.eventSink?.success(r)
                        }
                    }
                }
            }
        }
    }

    protected fun reportTranscriptionError(code: String) {
        // Errors raised during or after stop are not sent.
        if (hasStopped) return

        uiScope.launch {
            if (hasStopped) return@launch
            InterviewAudioChannel.eventStreamHandler.eventSink?.success(
                mapOf(
                    "event" to "error",
                    "interview_id" to config.interviewId,
                    "code" to code,
                )
            )
        }
    }

    // MARK: - Private Properties
    private val recordingScope = CoroutineScope(Dispatchers.Default)
    private val classifyingJob = SupervisorJob()
    private val classifyingScope =
        CoroutineScope(classifyingJob + Dispatchers.IO.limitedParallelism(1)) // Runs one classification at a time
    /**
     * A separate job so stopRecording can cancel pending main-thread emissions without touching
     * other scopes.
     */
    private val uiJob = SupervisorJob()
    private val uiScope = CoroutineScope(uiJob + Dispatchers.Main)
}
