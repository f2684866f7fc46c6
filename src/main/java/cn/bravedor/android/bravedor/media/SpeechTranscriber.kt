/*
 * Records 16 kHz mono 16-bit microphone audio, streams it to an Azure speech recognizer, saves the
 * raw PCM to disk and labels each recognized phrase by speaker. create runs the setup steps in
 * order, and startRecording starts recognition and launches a read loop that pushes each chunk to
 * Azure, appends it to data.raw and queues its samples. For each final phrase, recognizedHandler
 * drains the queued samples, then denoises them and compares a voice embedding against the one
 * registered speaker on a single-thread scope. Every result goes to Flutter on the main thread,
 * and stopRecording waits for pending work before writing the collected results to content.json.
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
import cn.bravedor.android.bravedor.media.model.TranscriberModel
import cn.bravedor.android.bravedor.media.model.TranscriptionModel
import com.elvishew.xlog.XLog
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiser
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserConfig
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserGtcrnModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserModelConfig
import com.k2fsa.sherpa.onnx.SpeakerRecognition
import com.microsoft.cognitiveservices.speech.PhraseListGrammar
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Built only through create, which returns null when param is null or any setup step fails.
 */
class SpeechTranscriber private constructor(private val param: TranscriberModel) {
    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /**
         * Minimum recorder buffer size in bytes for this format; it sizes the AudioRecord and is
         * also used as the sample count of each read buffer.
         */
        private val BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)

        /**
         * On failure only the file stream and the recorder need closing, because setupAzureSDK
         * stores its objects in fields only after all of them were built.
         */
        fun create(param: TranscriberModel?): SpeechTranscriber? {
            if (param == null) return null
            val returnValue = SpeechTranscriber(param)
            if (returnValue.initialize()) return returnValue
            // What the steps before the failed one opened is closed here.
            returnValue.audioFileOutputStream?.close()
            returnValue.audioRecord?.release()
            return null
        }
    }

    /**
     * Set together by setupAzureSDK, then closed and nulled in stopRecording.
     */
    private var msPushStream: PushAudioInputStream? = null
    private var msAudioConfig: AudioConfig? = null
    private var msSpeechConfig: SpeechConfig? = null
    private var msRecognizer: SpeechRecognizer? = null

    private var audioRecord: AudioRecord? = null
    /**
     * Written by stopRecording on the caller's thread and polled by the read loop on a Default
     * thread, so the loop sees the change on its next check.
     */
    @Volatile
    private var isRecording = false
    private var recordingJob: Job? = null
    private var audioFileOutputStream: FileOutputStream? = null
    private var denoiser: OfflineSpeechDenoiser? = null

    /**
     * Holds the sample chunks read since the last final recognition; recognizedHandler drains all
     * of them into one phrase, so a phrase's audio is whatever arrived since the previous
     * recognized event, not a slice cut by offset.
     */
    private val audioBuffers = ConcurrentLinkedQueue<ShortArray>()
    /**
     * Final phrases in the order they were completed, serialized by stopRecording.
     */
    private val transcriptionResults = ConcurrentLinkedQueue<TranscriptionModel>()
    private val recordingScope = CoroutineScope(Dispatchers.Default)
    /**
     * With parallelism 1, queued phrases are denoised and classified one at a time, so the shared
     * denoiser and extractor are not run concurrently from this scope.
     */
    private val classifyingScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private var transcriptionFile: File? = null

    /**
     * When set, recognized phrases take this role without speaker classification.
     */
    private var mockSpeakingRole: InterviewRole? = null

    /**
     * Stops at the first failing step; for example, if setupSherpa fails, create still releases
     * the recorder made by setupMicrophone.
     */
    private fun initialize(): Boolean {
        if (!setupRecordDir()) return false
        if (!setupAzureSDK()) return false
        if (!setupMicrophone()) return false
        if (!setupSherpa()) return false

        return true
    }

    /**
     * Blocks until Azure continuous recognition has started, then starts the recorder; returns
     * true once the read loop is launched and false if starting the recorder throws.
     */
    fun startRecording() : Boolean {
        msRecognizer?.startContinuousRecognitionAsync()?.get()

        try {
            audioRecord?.startRecording()
            isRecording = true

            recordingJob = recordingScope.launch {
                while (isRecording) {
                    val buffer = ShortArray(BUFFER_SIZE)
                    // A read of zero or a negative error code skips this pass, and the loop
                    // retries while isRecording stays true.
                    val readSize = audioRecord?.read(buffer, 0, buffer.size)?.takeIf { it > 0 } ?: continue
                    // Little-endian PCM bytes of the samples read
                    val byteBuffer = ByteArray(readSize * 2) { i ->
                        if (i % 2 == 0) buffer[i / 2].toByte() else (buffer[i / 2].toInt() shr 8).toByte()
                    }

                    // While the mock role is INTERVIEWER, Azure receives no audio, but the file
                    // and audioBuffers still do, so those chunks join the next recognized phrase.
                    if (mockSpeakingRole != InterviewRole.INTERVIEWER) {
                        msPushStream?.write(byteBuffer)
                    }

                    // The loop suspends until the write finishes, so chunks reach data.raw in read
                    // order.
                    withContext(Dispatchers.IO) {
                        audioFileOutputStream?.write(byteBuffer)
                    }

                    // Trimmed to the samples actually read, for example 640 of a larger buffer.
                    audioBuffers.add(buffer.copyOf(readSize))
                }
            }

            return true
        } catch (e: Exception) {
            XLog.e("[Transcriber] Failed to start recording ==> $e")
            return false
        }
    }

    fun toggleMockInterviewRole(role: InterviewRole) {
        mockSpeakingRole = role
    }

    /**
     * Order matters: clearing the flag and stopping the recorder lets a blocked read return so the
     * join can finish. An exception at any step skips the remaining steps and is only logged.
     */
    fun stopRecording() {
        isRecording = false
        try {
            msRecognizer?.stopContinuousRecognitionAsync()?.get()
            audioRecord?.stop()
            // The read loop ends before the recorder is released and the streams are closed.
            runBlocking { recordingJob?.join() }
            audioRecord?.release()
            msRecognizer?.close()
            msRecognizer = null
            msAudioConfig?.close()
            msAudioConfig = null
            msPushStream?.close()
            msPushStream = null
            msSpeechConfig?.close()
            msSpeechConfig = null

            audioFileOutputStream?.close()
            audioFileOutputStream = null
            // Phrases still being classified finish before the denoiser is released and the
            // results are saved.
            runBlocking { classifyingScope.coroutineContext.job.children.forEach { it.join() } }
            denoiser?.release()

            // Results whose toJsonFileResult is null are dropped; the rest are written as one JSON
            // array, replacing any previous content.
            val outputResult = transcriptionResults.mapNotNull { it.toJsonFileResult() }
                .map { JsonObject(it) }
            val jsonString = Json.encodeToString(outputResult)
            transcriptionFile?.writeText(jsonString)
        } catch (e: Exception) {
            XLog.e("[Transcriber] Failed to save json ==> $e")
        }
    }

    //region Setup Methods

    private fun setupRecordDir(): Boolean {
        // An existing folder is deleted with all its files, so each session starts with an empty
        // data.raw and content.json gets only a path here, to be written at stop.
        val dirFile = File(param.fileDir)
        try {
            if (dirFile.exists()) {
                if (!dirFile.deleteRecursively()) {
                    XLog.e("[Transcriber] Can not delete existed dir.")
                    return false
                }
            }

            if (!dirFile.mkdirs()) {
                XLog.e("[Transcriber] Can not create folder recursively")
                return false
            }

            val audioFile = File(dirFile, "data.raw")
            if (!audioFile.createNewFile()) {
                XLog.e("[Transcriber] Can not create data.raw")
                return false
            }

            audioFileOutputStream = FileOutputStream(audioFile)
            transcriptionFile = File(dirFile, "content.json")
        } catch (e: Exception) {
            XLog.e("[Transcriber] Failed to setup dir ==> $e")
            return false
        }

        return true
    }

    private fun setupAzureSDK(): Boolean {
        // A null from any builder returns false before any field is assigned.
        val speechConfig = SpeechConfig.fromAuthorizationToken(param.token, param.region) ?: return false
        speechConfig.speechRecognitionLanguage = param.language
        // A silence of 250 ms ends the current phrase
        speechConfig.setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, "250")

        val pushStream = PushAudioInputStream.createPushStream() ?: return false
        val audioConfig = AudioConfig.fromStreamInput(pushStream) ?: return false
        val speechRecognizer = SpeechRecognizer(speechConfig, audioConfig).apply {
            // These listeners run the handlers below on the recognizer's callback threads, not on
            // the main thread.
            canceled.addEventListener { _, eventArgs ->
                recognitionCanceledHandler(eventArgs)
            }
            recognized.addEventListener { _, eventArgs ->
                recognizedHandler(eventArgs)
            }
            recognizing.addEventListener { _, eventArgs ->
                recognizingHandler(eventArgs)
            }
        }

        // Each keyword is added to the phrase list so recognition favours these terms.
        val phraseListGrammar = PhraseListGrammar.fromRecognizer(speechRecognizer)
        for (keyword in param.keywords) {
            phraseListGrammar.addPhrase(keyword)
        }

        msSpeechConfig = speechConfig
        msPushStream = pushStream
        msAudioConfig = audioConfig
        msRecognizer = speechRecognizer

        return true
    }

    private fun setupMicrophone(): Boolean {
        // Only checks the permission; the recorder is built but not started until startRecording.
        val requestResult = ActivityCompat.checkSelfPermission(App.sharedInstance, Manifest.permission.RECORD_AUDIO)
        if (requestResult != PackageManager.PERMISSION_GRANTED) {
            XLog.e("[VoiceAnalyzer] Check permission failed ==> ${requestResult}")
            return false
        }

        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
            BUFFER_SIZE
        )

        return true
    }

    private fun setupSherpa(): Boolean {
        // Speaker
        SpeakerRecognition.initExtractor(App.sharedInstance.assets)
        // The extractor and manager backing fields must both exist after initialization, or setup
        // fails.
        SpeakerRecognition._extractor ?: return false
        SpeakerRecognition._manager ?: return false

        // All previously registered speakers are removed so that search can match only the voice
        // given in param.embeddings.
        for (item in SpeakerRecognition.manager.allSpeakerNames()) {
            SpeakerRecognition.manager.remove(item)
        }
        SpeakerRecognition.manager.add("BraveDor", param.embeddings)

        // Denoise
        val processors = Runtime.getRuntime().availableProcessors()

        val gtcrnModelConfig = OfflineSpeechDenoiserGtcrnModelConfig("models/gtcrn_simple.onnx")
        // Uses half the cores with a minimum of 2 threads: 8 cores give 4, and 2 cores give 2.
        val modelConfig = OfflineSpeechDenoiserModelConfig(gtcrnModelConfig, maxOf(2, processors / 2))
        val config = OfflineSpeechDenoiserConfig(modelConfig)
        denoiser = OfflineSpeechDenoiser(App.sharedInstance.assets, config)

        return true
    }

    //endregion

    //region Azure Event Handlers

    private fun recognitionCanceledHandler(eventArgs: SpeechRecognitionCanceledEventArgs) {
        // Only logs the cancellation; no state here is changed.
        XLog.w(
            "[Transcriber] Azure cancellation ==> ${eventArgs.reason.value} - ${eventArgs.errorCode.value}" +
                    " \n " +
                    "${eventArgs.errorDetails}"
        )
    }

    private fun recognizedHandler(event: SpeechRecognitionEventArgs) {
        // Draining happens before the empty-text check, so audio behind an empty result is
        // discarded.
        val audio = mutableListOf<Short>()
        while (audioBuffers.isNotEmpty()) {
            val item = audioBuffers.poll()?.toTypedArray()
            if (item != null) {
                audio.addAll(item)
            }
        }

        val text = event.result.text
        // Offset and duration pass through unconverted in the recognizer's own units; the end is
        // start plus duration.
        val startAt = event.result.offset.toLong()
        val duration = event.result.duration.toLong()

        if (text.isEmpty()) return
        // A set mock role skips denoising and speaker search and labels the phrase right away.
        if (mockSpeakingRole != null) {
            val result = TranscriptionModel(text, mockSpeakingRole!!, startAt, startAt + duration)

            val resultMap = result.toMap()
            transcriptionResults.add(result)
            uiScope.launch {
                InterviewAudioChannel.eventStreamHandler.eventSink?.success(resultMap)
            }
            return
        }

        classifyingScope.launch {
            // Scales samples into the float range: -32768 becomes -1.0 and 16384 becomes 0.5.
            val waveFloat = FloatArray(audio.size) {
                audio[it].toFloat() / 32768.0f
            }

            // Denoise
            val cleanAudio = denoiser?.run(waveFloat, SAMPLE_RATE)

            // Speaker
            val stream = SpeakerRecognition.extractor.createStream()
            if (cleanAudio != null) {
                stream.acceptWaveform(cleanAudio.samples, SAMPLE_RATE)
            } else {
                stream.acceptWaveform(waveFloat, SAMPLE_RATE)
            }
            stream.inputFinished()

            val embeddings = SpeakerRecognition.extractor.compute(stream)
            // An empty name means nothing scored at the 0.5 threshold against the registered
            // voice, so the phrase is labelled INTERVIEWER; a match is labelled INTERVIEWEE.
            val foundSpeakerName = SpeakerRecognition.manager.search(embeddings, 0.5f)
            stream.release()

            val result = if (foundSpeakerName.isEmpty()) {
                TranscriptionModel(text, InterviewRole.INTERVIEWER, startAt, startAt + duration)
            } else {
                TranscriptionModel(text, InterviewRole.INTERVIEWEE, startAt, startAt + duration)
            }

            transcriptionResults.add(result)
            val resultMap = result.toMap()
            uiScope.launch {
                InterviewAudioChannel.eventStreamHandler.eventSink?.success(resultMap)
            }
        }
    }

    /**
     * Partial hypotheses carry a null role and are only forwarded to the UI; they are not added to
     * transcriptionResults.
     */
    private fun recognizingHandler(event: SpeechRecognitionEventArgs) {
        val text = event.result.text
        val startAt = event.result.offset.toLong()
        val duration = event.result.duration.toLong()
        val result = TranscriptionModel(text, null, startAt, startAt + duration)

        uiScope.launch {
            // Also prints each partial text to standard output.
            println("转录中：${text}")
            InterviewAudioChannel.eventStreamHandler.eventSink?.success(result.toMap())
        }
    }

    //endregion

    fun release() {
    }
}
