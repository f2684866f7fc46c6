/*
 * Records microphone audio and turns it into speaker embedding vectors with sherpa-onnx voice
 * activity detection, a GTCRN denoiser and the shared speaker extractor, then returns them to
 * Flutter through a MethodChannel.Result. startRecording opens a 16 kHz mono 16-bit recorder, and
 * a coroutine on the IO dispatcher appends normalized float samples to audioData until isRecording
 * is cleared. stopRecording stops that loop and waits for it, then on IO splits the take into
 * speech segments and extracts several embeddings per segment plus two for the whole take.
 * analyzeMockInterviewEmbeddings extracts embeddings the same way from a raw PCM file, cutting
 * segments by interviewee timestamps read from a JSON file. Results are delivered on the main
 * thread.
 */
package cn.bravedor.android.bravedor.media

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.app.ActivityCompat
import cn.bravedor.android.bravedor.App
import com.elvishew.xlog.XLog
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiser
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserConfig
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserGtcrnModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserModelConfig
import com.k2fsa.sherpa.onnx.SpeakerRecognition
import com.k2fsa.sherpa.onnx.SpeechSegment
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.getVadModelConfig
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray

class SpeechVoiceAnalyzer {

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT

        /**
         * The extractor is initialized once, on the first getInstance call and before the analyzer
         * exists, so extractEmbeddings can use SpeakerRecognition.extractor. The JvmName avoids a
         * JVM signature clash between this property's generated getter and the getInstance
         * function.
         */
        @get:JvmName("lazyInstance")
        private val instance: SpeechVoiceAnalyzer by lazy {
            SpeakerRecognition.initExtractor(App.sharedInstance.assets)
            SpeechVoiceAnalyzer()
        }

        fun getInstance() : SpeechVoiceAnalyzer {
            return instance
        }

        /**
         * Scales each sample and clamps it to [-1, 1], so that louder copies cannot leave the
         * normalized range. For example, 0.9 × 1.2 = 1.08 becomes 1.0, while -0.5 × 0.8 = -0.4 is
         * kept. An empty input gives a new empty array.
         */
        fun adjustVolume(audioSamples: FloatArray, volumeFactor: Float): FloatArray {
            if (audioSamples.isEmpty()) return floatArrayOf()

            // 调整每个样本的幅度 (乘以音量因子)
            return audioSamples.map { it * volumeFactor }
                .map { max(-1.0f, min(1.0f, it)) } // 限制范围在 [-1.0f, 1.0f]
                .toFloatArray()
        }
    }

    private var audioRecord: AudioRecord? = null
    /**
     * Volatile because the IO read loop polls this flag while stopRecording clears it from the
     * caller's thread.
     */
    @Volatile
    private var isRecording = false
    private var recordingJob: Job? = null
    private val recordingScope = CoroutineScope(Dispatchers.IO)

    /**
     * Only the recording coroutine appends to this list, and it does so only while isRecording is
     * true.
     */
    private var audioData: MutableList<Float> = mutableListOf()

    /**
     * Returns true both when a take is already running, in which case no new recorder is made, and
     * when a new take starts. Returns false only when RECORD_AUDIO is not granted.
     */
    fun startRecording() : Boolean {
        if (isRecording) {
            XLog.i("[VoiceAnalyzer] Has been started")
            return true
        }

        val permReqRet = ActivityCompat.checkSelfPermission(App.sharedInstance,
            Manifest.permission.RECORD_AUDIO)

        if (permReqRet != PackageManager.PERMISSION_GRANTED) {
            XLog.e("[VoiceAnalyzer] Check permission failed ==> $permReqRet")
            return false
        }

        // The same value sizes the recorder's internal buffer and the chunk requested on each
        // read.
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
            bufferSize
        )

        // 开始录音
        // A new list, so a take still being processed keeps its own samples.
        audioData = mutableListOf()
        audioRecord?.startRecording()
        isRecording = true

        // 异步录音
        recordingJob = recordingScope.launch {
            val buffer = ShortArray(bufferSize)
            while (isRecording) {
                // read returns the number of shorts read, or a negative error code. A null
                // recorder counts as 0, and only positive counts add samples.
                val readSize = audioRecord?.read(buffer, 0, bufferSize) ?: 0
                if (readSize > 0) {
                    // Dividing by 32768 maps 16-bit values into [-1, 1). For example, 16384
                    // becomes 0.5 and -32768 becomes -1.0.
                    audioData.addAll(buffer.take(readSize).map { it / 32768.0f }) // 转换为浮点数
                }
            }
        }

        return true
    }

    /**
     * Reports an error at once if no take is running. Otherwise the result arrives later: null
     * when no VAD config is available or no speech is found, else a list of embedding arrays.
     */
    fun stopRecording(resultCallback: MethodChannel.Result) {
        if (!isRecording) {
            resultCallback.error("RecordStatusError", "Record has been stopped", null)
            return
        }

        // 停止录音
        audioRecord?.stop()
        // Clearing this flag ends the read loop in startRecording, which is waited for before the
        // recorder is released and the take is processed.
        isRecording = false  // 更新录音状态
        // Blocks the caller until the read loop has exited, so no read runs on the released
        // recorder and this take's list is complete before processing.
        runBlocking { recordingJob?.join() }
        audioRecord?.release()
        audioRecord = null

        // This take's samples; the next startRecording starts a new list.
        val audioData = audioData
        // 处理录音数据
        recordingScope.launch {
            // 获取 VAD 配置
            val vadModelConfig = getVadModelConfig(0) // 获取模型
            if (vadModelConfig == null) {
                // VAD 模型获取失败
                withContext(Dispatchers.Main) {
                    resultCallback.success(null) // 返回 null
                }
                return@launch // 退出协程
            }

            val vad = Vad(
                assetManager = App.sharedInstance.assets,
                config = vadModelConfig
            )

            // 512 samples is 32 ms at 16 kHz.
            val windowSize = 512
            val sampleCount = audioData.size // 直接使用 audioData 的大小
            // Integer division drops a trailing partial window. For example, 16100 samples give 31
            // windows covering 15872 samples, so the last 228 are never fed. Because every window
            // then fits, end is always start + 512.
            val numWindows = sampleCount / windowSize

            // 获取语音片段
            val segments = mutableListOf<SpeechSegment>()
            for (i in 0 until numWindows) {  // 操作 audioData
                val start = i * windowSize
                val end = min(sampleCount, start + windowSize)
                vad.acceptWaveform(audioData.subList(start, end).toFloatArray()) // 将子列表转换为 FloatArray

                // Drains each completed segment the detector has queued, so segments are collected
                // in order as the audio advances.
                if (vad.isSpeechDetected()) {
                    while (!vad.empty()) {
                        segments.add(vad.front())
                        vad.pop()
                    }
                }
            }

            // Flushing makes the detector emit a segment that is still open at the end of the
            // take, which the loop above would otherwise miss.
            vad.flush()
            while (!vad.empty()) {
                segments.add(vad.front())
                vad.pop()
            }

            vad.release()

            // 检查是否获取到语音片段
            if (segments.isEmpty()) {
                withContext(Dispatchers.Main) {
                    resultCallback.success(null) // 返回 null
                }
                return@launch // 退出协程
            }

            // 初始化降噪引擎
            val processors = Runtime.getRuntime().availableProcessors()
            val denoiserModelConfig = OfflineSpeechDenoiserModelConfig(
                gtcrn = OfflineSpeechDenoiserGtcrnModelConfig(
                    model = "models/gtcrn_simple.onnx" // 请确保模型路径正确
                ),
                numThreads = max(2, processors / 2)
            )

            val config = OfflineSpeechDenoiserConfig(model = denoiserModelConfig)
            val denoiser = OfflineSpeechDenoiser(
                assetManager = App.sharedInstance.assets,
                config = config
            )

            val ret = mutableListOf<FloatArray>()

            // 对每个语音片段进行增强和声纹提取
            for (segment in segments) {
                // 使用降噪引擎进行降噪
                val denoisedEmbedding = extractEmbeddings(segment.samples, denoiser, true)
                if (denoisedEmbedding.isNotEmpty()) {
                    ret.add(denoisedEmbedding) // 添加到结果列表
                }
                val rawEmbedding = extractEmbeddings(segment.samples, denoiser, false)
                if (rawEmbedding.isNotEmpty()) {
                    ret.add(rawEmbedding)
                }
                val louderEmbedding = extractEmbeddings(adjustVolume(segment.samples, 1.2f), denoiser, true)
                if (louderEmbedding.isNotEmpty()) {
                    ret.add(louderEmbedding)
                }
                val quieterEmbedding = extractEmbeddings(adjustVolume(segment.samples, 0.8f), denoiser, true)
                if (quieterEmbedding.isNotEmpty()) {
                    ret.add(quieterEmbedding)
                }
            }

            // After the per-segment embeddings, one denoised and one raw embedding of the whole
            // take are appended.
            val takeDenoisedEmbedding = extractEmbeddings(audioData.toFloatArray(), denoiser, true)
            if (takeDenoisedEmbedding.isNotEmpty()) {
                ret.add(takeDenoisedEmbedding)
            }

            val takeRawEmbedding = extractEmbeddings(audioData.toFloatArray(), denoiser, false)
            if (takeRawEmbedding.isNotEmpty()) {
                ret.add(takeRawEmbedding)
            }

            // 释放降噪引擎
            denoiser.release()

            // Clears only this take's captured list; a new take already writes to a fresh list.
            audioData.clear()

            // 切换回主线程返回结果
            withContext(Dispatchers.Main) {
                resultCallback.success(ret) // 返回提取的声纹
            }
        }
    }

    /**
     * Builds a fresh extractor stream for each call. The stream is fed either the denoiser's
     * output or the raw samples at SAMPLE_RATE, marked finished so the extractor sees the whole
     * clip, computed into one vector and released.
     */
    private fun extractEmbeddings(
        samples: FloatArray,
        denoiser: OfflineSpeechDenoiser,
        denoise: Boolean
    ) : FloatArray {
        // 创建在线流
        val stream = SpeakerRecognition.extractor.createStream()

        // 使用 ai 引擎进行降噪
        if (denoise) {
            val denoisedAudio = denoiser.run(
                samples,
                sampleRate = SAMPLE_RATE
            )

            // 输入降噪后的音频
            stream.acceptWaveform(denoisedAudio.samples, SAMPLE_RATE)
        } else {
            // 输入原始音频
            stream.acceptWaveform(samples, SAMPLE_RATE)
        }

        stream.inputFinished()

        // 提取声纹
        val vector = SpeakerRecognition.extractor.compute(stream)
        stream.release()
        return vector
    }

    /**
     * The two file checks run synchronously and report errors at once. Extraction runs on IO, and
     * any exception is logged and yields success with an empty list, because results are added
     * only after the helper returns.
     */
    fun analyzeMockInterviewEmbeddings(interviewDir: String, resultCallback: MethodChannel.Result ) {
        val dir = File(interviewDir)
        val audioFile = File(dir, "data.raw")
        val contentJsonFile = File(dir, "content.json")

        if (!audioFile.exists()) {
            resultCallback.error("FILE_NOT_FOUND", "audio file: ${audioFile.path}", null)
            return
        }

        if (!contentJsonFile.exists()) {
            resultCallback.error("FILE_NOT_FOUND", "json file: ${contentJsonFile.path}", null)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val ret = mutableListOf<FloatArray>()

            try {
                ret.addAll(analyzeMockInterviewEmbeddings(audioFile, contentJsonFile))
            } catch (e: Exception) {
                XLog.e("[VoiceAnalyzer] Error when extract mock: ${e}")
            }

            withContext(Dispatchers.Main) {
                resultCallback.success(ret)
            }
        }
    }

    /**
     * Only intervals with role "interviewee" are used. A missing start_time or end_time makes
     * JSONObject.get throw, which the public overload catches.
     */
    private fun analyzeMockInterviewEmbeddings(
        audioFile: File, contentJsonFile: File
    ) : List<FloatArray> {
        val ret = mutableListOf<FloatArray>()

        val content = contentJsonFile.readText(Charsets.UTF_8)
        val jsonArray = JSONArray(content)

        // 读取音频文件
        val audioSamples = readRawPcm16leMonoToFloatArray(audioFile)

        // 初始化降噪引擎
        val processors = Runtime.getRuntime().availableProcessors()
        val denoiserModelConfig = OfflineSpeechDenoiserModelConfig(
            gtcrn = OfflineSpeechDenoiserGtcrnModelConfig(
                model = "models/gtcrn_simple.onnx" // 请确保模型路径正确
            ),
            numThreads = max(2, processors / 2)
        )

        val config = OfflineSpeechDenoiserConfig(model = denoiserModelConfig)
        val denoiser = OfflineSpeechDenoiser(
            assetManager = App.sharedInstance.assets,
            config = config
        )

        // Counts only segments that actually produced a non-empty slice, capping the output at 10
        // segments.
        var count = 0
        // 解析JSON并处理面试者声纹
        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.getJSONObject(i)
            if (item.optString("role") == "interviewee") {
                val startTime = parseTimeToSeconds(item.get("start_time"))
                val endTime = parseTimeToSeconds(item.get("end_time"))

                // 检查语音片段时长
                val duration = endTime - startTime
                // Segments of exactly 2 seconds are also skipped: 1.5 to 3.5 gives 2.0, so it is
                // skipped.
                if (duration <= 2.0) {
                    continue // 跳过时长不超过2秒的片段
                }

                // The cap is checked after the duration filter, so the loop stops at the 11th
                // qualifying item without reading further entries.
                if (count >= 10) {
                    break
                }

                // 计算对应的样本索引
                val startSample = max((startTime * SAMPLE_RATE).toInt(), 0)
                val endSample = min((endTime * SAMPLE_RATE).toInt(), audioSamples.size)

                // 跳过空片段
                if (startSample < endSample) {
                    // 提取语音片段
                    val samples = audioSamples.sliceArray(startSample until endSample)

                    // 处理提取的语音片段
                    XLog.d("[VoiceAnalyzer] Extracting Mock. index: $i, duration: $duration")

                    val denoisedEmbedding = extractEmbeddings(samples, denoiser, true)
                    if (denoisedEmbedding.isNotEmpty()) {
                        ret.add(denoisedEmbedding) // 添加到结果列表
                    }
                    val rawEmbedding = extractEmbeddings(samples, denoiser, false)
                    if (rawEmbedding.isNotEmpty()) {
                        ret.add(rawEmbedding)
                    }
                    val louderEmbedding = extractEmbeddings(adjustVolume(samples, 1.2f), denoiser, true)
                    if (louderEmbedding.isNotEmpty()) {
                        ret.add(louderEmbedding)
                    }
                    val quieterEmbedding = extractEmbeddings(adjustVolume(samples, 0.8f), denoiser, true)
                    if (quieterEmbedding.isNotEmpty()) {
                        ret.add(quieterEmbedding)
                    }

                    count += 1
                }
            }
        }

        // 释放降噪引擎
        denoiser.release()

        return ret
    }

    /**
     * Accepts numbers, numeric strings or "H:M:S" strings. For example, "12.5" gives 12.5 and
     * "00:01:30.5" gives 90.5. A part that does not parse counts as 0, so "x:01:05" gives 65.
     * Two-part strings such as "1:30" and any other type give 0.0.
     */
    private fun parseTimeToSeconds(timeValue: Any): Double {
        return when (timeValue) {
            is Number -> timeValue.toDouble() // 如果是数字类型，直接转换为 Double
            is String -> {
                // 处理字符串类型的时间值
                val doubleValue = timeValue.toDoubleOrNull()
                if (doubleValue != null) {
                    doubleValue // 如果能直接解析为 Double，直接返回
                } else {
                    // 处理 HH:MM:SS 格式
                    val parts = timeValue.split(":")
                    if (parts.size == 3) {
                        val hours = parts[0].toIntOrNull() ?: 0
                        val minutes = parts[1].toIntOrNull() ?: 0
                        val seconds = parts[2].toDoubleOrNull() ?: 0.0
                        hours * 3600 + minutes * 60 + seconds // 转换为秒
                    } else {
                        0.0 // 如果格式无效，返回 0
                    }
                }
            }
            else -> 0.0 // 如果类型不支持，返回 0
        }
    }

    // 读取音频文件并转换为 FloatArray
    private fun readRawPcm16leMonoToFloatArray(audioFile: File): FloatArray {
        val audioBytes = audioFile.readBytes()
        // An odd trailing byte is ignored by the integer division.
        val sampleCount = audioBytes.size / 2  // 每个样本2个字节
        return FloatArray(sampleCount) { index ->
            // 读取每个样本，注意 PCM16LE 是小端字节顺序
            val lowByte = audioBytes[index * 2].toInt() and 0xFF
            // The signed byte is sign-extended before shifting, so OR-ing it with the unsigned low
            // byte gives a signed 16-bit value. For example, bytes 0x00 0x80 give -32768, which
            // becomes -1.0, and bytes 0xFF 0x7F give 32767.
            val highByte = audioBytes[index * 2 + 1].toInt() shl 8
            val sampleValue = lowByte or highByte
            sampleValue / 32768.0f // 转换为浮点数值
        }.map { max(-1.0f, min(1.0f, it)) }.toFloatArray()
    }

}
