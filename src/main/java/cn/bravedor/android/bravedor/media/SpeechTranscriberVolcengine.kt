/*
 * Streams audio into a Volcengine speech engine and forwards its interim and final utterances to
 * the base class, acting as the engine's message listener. A companion flag shared by all
 * instances ensures the SDK environment is prepared once, after which setupSTTEngine creates,
 * configures and initialises an engine and stores it only if initialisation returns 0.
 * startSTTEngine sends a stop directive and then a start directive, stopSTTEngine sends only the
 * stop directive, and releaseSTTEngine destroys the engine. Result messages are decoded, and only
 * the last timed utterance is forwarded, skipping it when it equals the previous one.
 */
package cn.bravedor.android.bravedor.media

import cn.bravedor.android.bravedor.App
import cn.bravedor.android.bravedor.media.model.InterviewRole
import cn.bravedor.android.bravedor.media.model.TranscriberVolcengineConfigModel
import cn.bravedor.android.bravedor.media.model.TranscriptionVolcengineModel

import com.bytedance.speech.speechengine.SpeechEngine
import com.bytedance.speech.speechengine.SpeechEngineGenerator
import com.elvishew.xlog.XLog
import com.google.gson.Gson

import kotlinx.serialization.json.Json

class SpeechTranscriberVolcengine(config: TranscriberVolcengineConfigModel) : SpeechTranscriberBase(config), SpeechEngine.SpeechListener {

    companion object {
        /**
         * Set after the first PrepareEnvironment call so that later setups, on any instance, skip
         * that call.
         */
        private var enginePrepared = false
    }

    override val config: TranscriberVolcengineConfigModel = config
    private var engine: SpeechEngine? = null
    /**
     * Guards lastUtterance so that comparing it with a new utterance and replacing it happen as
     * one step.
     */
    private val lock = Any()
    private var lastUtterance: TranscriptionVolcengineModel.PayloadMessage.Result.Utterance? = null

    override fun setupSTTEngine(): Boolean {
        if(!enginePrepared) {
            SpeechEngineGenerator.PrepareEnvironment(
                App.sharedInstance.applicationContext,
                App.sharedInstance
            )
            enginePrepared = true
        }
        val engine = SpeechEngineGenerator.getInstance()
        // The creation result is only logged, never checked; only initEngine's code can stop
        // setup.
        val createEngineResult = engine.createEngine()
        engine.setContext(App.sharedInstance.applicationContext)
        XLog.i("[SpeechTranscriberVolcengine] Create Engine result ==> ${createEngineResult}, SDK ver ==> ${engine.version}")
        engine.setOptionString("engine_name", "asr")
        engine.setOptionString("uid", config.interviewId)
        engine.setOptionString("log_level", "WARN")
        engine.setOptionString("recorder_data_source_type", "Stream")
        engine.setOptionString("asr_address", "wss://openspeech.bytedance.com")
        engine.setOptionString("asr_uri", "/api/v3/sauc/bigmodel")
        engine.setOptionString("appid", config.appID)
        // The engine expects the token prefixed with "Jwt;".
        engine.setOptionString("token", "Jwt;${config.token}")
        engine.setOptionString("resource_id", config.asrResourceID)
        engine.setOptionInt("protocol_type", 1)
        engine.setOptionInt("tts_rate", SAMPLE_RATE)
        // Both capture and upload are mono.
        engine.setOptionInt("channel", 1)
        engine.setOptionInt("up_channel", 1)
        // Init runs after all options above; a nonzero code aborts setup and the engine is
        // destroyed, not stored.
        val result = engine.initEngine()
        if(result != 0) {
            XLog.e("[SpeechTranscriberVolcengine] Failed to init volcengine ==> ${result}")
            engine.destroyEngine()
            return false
        }
        engine.setListener(this)
        engine.setOptionInt("vad_max_speech_duration", -1)
        // Each keyword becomes a one-entry map with weight 2.0, so keywords ["Kotlin"] give
        // context {"hotwords":[{"Kotlin":2.0}]}.
        val hotWords = mutableListOf<Map<String, Double>>()
        for (keyword in config.keywords) {
            hotWords += mapOf(keyword to 2.0)
        }
        // The context is serialised to a JSON string first and then nested as a string value, so
        // it ends up encoded twice inside asr_req_params.
        val context = Gson().toJson(
            mapOf(
                "hotwords" to hotWords
            )
        )
        val reqParams = mapOf(
            "model_name" to "bigmodel",
            "model_version" to "400",
            "enable_nonstream" to false,
            "enable_itn" to true,
            "enable_punc" to true,
            "enable_ddc" to true,
            "show_utterances" to true,
            "show_speech_rate" to false,
            "show_volume" to false,
            "enable_lid" to false,
            "enable_emotion_detection" to false,
            "enable_gender_detection" to false,
            "result_type" to "single",
            "vad_segment_duration" to 3000,
            "force_to_speech_time" to 0,
            "sensitive_words_filter" to "",
            "corpus" to mapOf(
                "boosting_table_name" to "",
                "boosting_table_id" to "",
                "correct_table_name" to "",
                "correct_table_id" to "",
                "context" to context
            )
        )
        val reqParamsStr = Gson().toJson(reqParams)
        engine.setOptionString("asr_req_params", reqParamsStr)
        this.engine = engine
        return true
    }

    override suspend fun onListeningAudioData(data: ByteArray) {
        // Uses a local copy so that both branches see the same engine even if the field changes
        // meanwhile.
        val engine = engine
        if (mockSpeakingRole == InterviewRole.INTERVIEWER) {
            // Feed silence of the same length while the interviewer role is mocked
            engine?.feedAudio(ByteArray(data.size), data.size)
        } else {
            engine?.feedAudio(data, data.size)
        }
    }

    override fun startSTTEngine(): Boolean {
        // Per its log message, the first directive stops recognition. A null result (no engine) or
        // any nonzero code fails start before the start directive is sent.
        val stopResult = engine?.sendDirective(2001, "")
        if(stopResult == null || stopResult != 0) {
            XLog.e("[SpeechTranscriberVolcengine] Failed to stop before start. ==> ${stopResult}")
            return false
        }
        val startResult = engine?.sendDirective(1000, "")
        if(startResult == null || startResult != 0) {
            XLog.e("[SpeechTranscriberVolcengine] Failed to start. ==> ${startResult}")
            return false
        }
        return true
    }

    override fun stopSTTEngine() {
        // A failed stop is only logged; the caller gets no signal.
        val result = engine?.sendDirective(2001, "")
        if(result == null || result != 0) {
            XLog.e("[SpeechTranscriberVolcengine] Failed to stop. ==> ${result}")
        }
    }

    override fun releaseSTTEngine() {
        engine?.destroyEngine()
    }

    override fun onSpeechMessage(type: Int, data: ByteArray?, len: Int) {
        XLog.i("[SpeechTranscriberVolcengine] Volcengine receive state ==> ${type}")
        // Messages of this type end handling as an error report, whether or not they carry data.
        if (type == 1003) {
            XLog.e("[SpeechTranscriberVolcengine] Volcengine on message error ==> ${type}")
            reportTranscriptionError("recognition_failed")
            return
        }
        if (data == null) { return }
        // Decodes the whole array with the platform default charset, UTF-8 on Android, rather than
        // using len.
        val stringData = String(data)
        // Types 1201 and 1204 both go to the decoder and differ only in the isFinal flag; every
        // other type is only logged.
        if (type == 1201) {
            processTranscriptionData(stringData, false)
        } else if (type == 1204) {
            processTranscriptionData(stringData, true)
        }
    }

    private fun processTranscriptionData(stringData: String, isFinal: Boolean) {
        // Decoding is lenient: unknown keys are ignored, and values that don't fit a field are
        // coerced to that field's default.
        val json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }
        val utterances: List<TranscriptionVolcengineModel.PayloadMessage.Result.Utterance>
        try {
            // Drop utterances that carry no timing at all
            utterances = json.decodeFromString<TranscriptionVolcengineModel.PayloadMessage>(stringData).result.utterances.filter {
                // Keeps an utterance if at least one of its raw start and end times is not -1.
                !(it.rawStartTime == -1L && it.rawEndTime == -1L)
            }
        } catch (e: Exception) {
            XLog.e("[SpeechTranscriberVolcengine] Volcengine result decode failed ==> ${e}")
            return
        }
        if (utterances.isEmpty()) {
            return
        }
        // Only the newest utterance in the message is used; earlier ones in the same payload are
        // not forwarded.
        val utterance = utterances.last()
        var isUtteranceDuplicated = false
        synchronized(lock) {
            // Relies on the model's equals, so a resent utterance with identical fields is dropped
            // while any change in text or timing passes.
            if (lastUtterance == utterance) {
                isUtteranceDuplicated = true
            } else {
                lastUtterance = utterance
            }
        }
        if (isUtteranceDuplicated) { return }
        // A definite utterance is reported as a final result, anything else as an interim one.
        if (utterance.definite) {
            recognizedResult(utterance.text, utterance.startTime, utterance.duration)
        } else {
            recognizingTempResult(utterance.text, utterance.startTime, utterance.duration)
        }
    }
}
