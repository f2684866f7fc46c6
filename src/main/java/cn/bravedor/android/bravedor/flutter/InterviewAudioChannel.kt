/*
 * Exposes speech features to Flutter through a method channel and an event channel. Method names
 * beginning with "voice.analyze." go to the shared SpeechVoiceAnalyzer instance. Names beginning
 * with "transcription." manage one transcriber per interview, stored in transcriberMap under the
 * interview_id argument. The expected order is prepare, which creates and stores the transcriber,
 * then start and stop, optional mute and role toggles, and finally release, which removes the
 * entry. registerWith also attaches a TranscriptionStreamHandler to the second channel and stores
 * it in eventStreamHandler.
 */
package cn.bravedor.android.bravedor.flutter

import cn.bravedor.android.bravedor.media.SpeechTranscriberAzure
import cn.bravedor.android.bravedor.media.SpeechTranscriberBase
import cn.bravedor.android.bravedor.media.SpeechTranscriberVolcengine
import cn.bravedor.android.bravedor.media.SpeechVoiceAnalyzer
import cn.bravedor.android.bravedor.media.TranscriptionStreamHandler
import cn.bravedor.android.bravedor.media.model.InterviewRole
import cn.bravedor.android.bravedor.media.model.TranscriberAzureConfigModel
import cn.bravedor.android.bravedor.media.model.TranscriberEngineType
import cn.bravedor.android.bravedor.media.model.TranscriberVolcengineConfigModel
import com.elvishew.xlog.XLog
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * AudioChannel
 *
 * 语音识别 MethodChannel
 */
class InterviewAudioChannel : MethodChannel.MethodCallHandler {

    companion object {
        /**
         * Each registerWith call replaces both channels and installs a new handler, so any earlier
         * transcriberMap is no longer reached.
         */
        private var channel: MethodChannel? = null
        private var eventChannel: EventChannel? = null
        private val channelName = "com.bravedor.channel.interview"

        /**
         * Reading this before registerWith has run throws UninitializedPropertyAccessException.
         */
        lateinit var eventStreamHandler: TranscriptionStreamHandler

        /**
         * 注册通道
         */
        fun registerWith(binaryMessenger: BinaryMessenger) {
            channel = MethodChannel(binaryMessenger, channelName)
            channel?.setMethodCallHandler(InterviewAudioChannel())

            eventChannel = EventChannel(binaryMessenger, "com.bravedor.channel.transcription")
            eventStreamHandler = TranscriptionStreamHandler()
            eventChannel?.setStreamHandler(eventStreamHandler)
        }
    }

    /**
     * Holds one entry per interview id. A second prepare with the same id overwrites the stored
     * transcriber.
     */
    private val transcriberMap = mutableMapOf<String, SpeechTranscriberBase>()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Routing first checks the prefix and then the exact name. An unmatched "voice.analyze."
        // name falls through to notImplemented.
        if (call.method.startsWith("voice.analyze.")) {
            // 语音评估
            when (call.method) {
                "voice.analyze.start" -> {
                    // The boolean from startRecording is passed straight back to Dart.
                    val ret = SpeechVoiceAnalyzer.getInstance().startRecording()
                    result.success(ret)
                    return
                }

                "voice.analyze.stop" -> {
                    // stopRecording receives the Result and replies itself, so no reply is sent
                    // here.
                    SpeechVoiceAnalyzer.getInstance().stopRecording(result)
                    return
                }

                "voice.analyze.interview.mock" -> {
                    val args = call.arguments
                    // The call needs a map with a String "interview_dir". Anything else is logged
                    // and answered notImplemented rather than with an error.
                    if (args is Map<*, *> && args["interview_dir"] is String) {
                        val interviewDir = args["interview_dir"] as String
                        SpeechVoiceAnalyzer.getInstance().analyzeMockInterviewEmbeddings(
                            interviewDir, result
                        )
                        return
                    }
                    XLog.e("[AudioChannel] ${call.method} Invalid argu type ==> ${call.arguments}")
                    result.notImplemented()
                    return
                }
            }
            result.notImplemented()
        } else if (call.method.startsWith("transcription.")) {
            val args = call.arguments
            // Every transcription call needs a map argument that holds a String interview_id.
            // Without one, the call is logged and answered notImplemented.
            if (args !is Map<*, *>) {
                XLog.e("[AudioChannel] Invalid argu type ==> ${call.arguments}")
                result.notImplemented()
                return
            }
            // The safe cast turns a non-string id into null, which is rejected below.
            val interviewId = args["interview_id"] as? String
            if (interviewId == null) {
                XLog.e("[AudioChannel] No interview id ==> ${call.method}")
                result.notImplemented()
                return
            }
            when (call.method) {
                "transcription.prepare" -> {
                    var transcriber: SpeechTranscriberBase? = null
                    val rawRuntimeType = args["runtimeType"] as? String
                    val runtimeType = TranscriberEngineType.tryParse(rawRuntimeType)
                    // A null engine type answers false, and no transcriber is created.
                    if (runtimeType == null) {
                        result.success(false)
                        XLog.e("[AudioChannel] Prepare failed, invalid type ==> $rawRuntimeType")
                        return
                    }
                    when (runtimeType) {
                        TranscriberEngineType.azure -> {
                            // When parse returns null, transcriber stays null and the check below
                            // rejects it.
                            val azureModel = TranscriberAzureConfigModel.parse(args)
                            if (azureModel != null) {
                                transcriber = SpeechTranscriberAzure(
                                    azureModel
                                )
                            }
                        }

                        TranscriberEngineType.volcengine -> {
                            val volcengineModel = TranscriberVolcengineConfigModel.parse(args)
                            if (volcengineModel != null) {
                                transcriber = SpeechTranscriberVolcengine(volcengineModel)
                            }
                        }
                    }

                    // A missing or unparsable engine config answers false, and nothing is stored.
                    if (transcriber == null) {
                        result.success(false)
                        XLog.e("[AudioChannel] Prepare failed, type ==> $rawRuntimeType, argu ==> $args")
                        return
                    }
                    // The transcriber is only stored here. No audio is recorded until
                    // transcription.start.
                    transcriberMap[interviewId] = transcriber
                    result.success(true)
                }

                "transcription.start" -> {
                    val transcriber = this.transcriberMap[interviewId]
                    if (transcriber == null) {
                        result.success(false)
                        return
                    }
                    // The && stops early: if prepare() returns false, startRecording() is never
                    // called and false is returned.
                    val retValue = transcriber.prepare() && transcriber.startRecording()
                    result.success(retValue)
                }

                "transcription.stop" -> {
                    val transcriber = this.transcriberMap[interviewId]
                    // An unknown id answers false. After stop the entry stays in the map, and only
                    // release removes it.
                    if (transcriber == null) {
                        result.success(false)
                        return
                    }
                    transcriber.stopRecording()
                    result.success(true)
                }

                "transcription.release" -> {
                    val transcriber = this.transcriberMap[interviewId]
                    // Releasing an unknown id still answers true, so repeated release calls look
                    // successful to Dart.
                    try {
                        if (transcriber != null) {
                            transcriber.release()
                            // The entry is removed only after release() returns. If release
                            // throws, the entry stays and the call answers false.
                            this.transcriberMap.remove(interviewId)
                        }
                        result.success(true)
                    } catch (error: Exception) {
                        XLog.e("[AudioChannel] Failed to release transcriber ==> $error")
                        result.success(false)
                        return
                    }
                }

                "transcription.mute" -> {
                    // Mute answers false for an unknown id. Otherwise it passes back the result of
                    // setMuted.
                    var retValue = false
                    val transcriber = this.transcriberMap[interviewId]
                    if (transcriber != null) {
                        retValue = transcriber.setMuted(true)
                    }
                    result.success(retValue)
                }

                "transcription.unmute" -> {
                    var retValue = false
                    val transcriber = this.transcriberMap[interviewId]
                    if (transcriber != null) {
                        retValue = transcriber.setMuted(false)
                    }
                    result.success(retValue)
                }

                "transcription.mock.toggle.interviewer" -> {
                    val transcriber = this.transcriberMap[interviewId]
                    if (transcriber == null) {
                        result.success(false)
                        return
                    }
                    // The toggle's outcome is not checked, so the call answers true whenever the
                    // transcriber exists.
                    transcriber.toggleMockInterviewRole(InterviewRole.INTERVIEWER)
                    result.success(true)
                }

                "transcription.mock.toggle.interviewee" -> {
                    val transcriber = this.transcriberMap[interviewId]
                    if (transcriber == null) {
                        result.success(false)
                        return
                    }
                    // The same rule applies as for the interviewer toggle: the call answers false
                    // only when no transcriber is stored for the id.
                    transcriber.toggleMockInterviewRole(InterviewRole.INTERVIEWEE)
                    result.success(true)
                }

                else -> {
                    result.notImplemented()
                }
            }
        } else {
            // Method names without either known prefix answer notImplemented.
            result.notImplemented()
        }
    }
}
