/*
 * Feeds captured audio into an Azure continuous speech recognizer through a push stream and
 * forwards its interim and final text to the base class. setupSTTEngine builds the speech config,
 * push stream, audio config and recognizer, and stores them in the fields only after every step
 * has succeeded. The start and stop methods block until the SDK's asynchronous start or stop has
 * finished, and releaseSTTEngine closes and clears all four objects. While the mocked speaking
 * role is the interviewer, incoming audio is dropped.
 */
package cn.bravedor.android.bravedor.media

import cn.bravedor.android.bravedor.media.model.InterviewRole
import cn.bravedor.android.bravedor.media.model.TranscriberAzureConfigModel

import com.elvishew.xlog.XLog
import com.microsoft.cognitiveservices.speech.CancellationReason
import com.microsoft.cognitiveservices.speech.PhraseListGrammar
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream

class SpeechTranscriberAzure(override val config: TranscriberAzureConfigModel): SpeechTranscriberBase(config) {

    private var msSpeechConfig: SpeechConfig? = null
    private var msAudioConfig: AudioConfig? = null
    private var msRecognizer: SpeechRecognizer? = null
    private var msPushStream: PushAudioInputStream? = null

    override fun setupSTTEngine(): Boolean {
        // Authenticates with a token rather than a subscription key; a null config ends setup with
        // false and leaves every field unset.
        val speechConfig = SpeechConfig.fromAuthorizationToken(config.token, config.region) ?: return false
        speechConfig.speechRecognitionLanguage = config.language
        // Sets 250 ms as the segmentation silence timeout, the silence after which the service
        // closes a phrase and emits a recognized result.
        speechConfig.setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, "250")
        val pushStream = PushAudioInputStream.createPushStream() ?: return false
        val audioConfig = AudioConfig.fromStreamInput(pushStream) ?: return false
        val recognizer = SpeechRecognizer(speechConfig, audioConfig)
        // All three listeners are attached before recognition starts, so no event from the first
        // phrase is missed.
        recognizer.canceled.addEventListener { _, speechRecognitionCanceledEventArgs ->
            recognitionCanceledHandler(speechRecognitionCanceledEventArgs)
        }
        recognizer.recognized.addEventListener { _, event -> recognizedHandler(event) }
        recognizer.recognizing.addEventListener { _, event -> recognizingHandler(event) }
        // A phrase list biases recognition toward the configured keywords; with no keywords it
        // stays empty.
        val grammar = PhraseListGrammar.fromRecognizer(recognizer)
        for (keyword in config.keywords) {
            grammar.addPhrase(keyword)
        }
        msSpeechConfig = speechConfig
        msPushStream = pushStream
        msAudioConfig = audioConfig
        msRecognizer = recognizer
        return true
    }

    override suspend fun onListeningAudioData(data: ByteArray) {
        if (mockSpeakingRole == InterviewRole.INTERVIEWER) return
        // Before setup or after release the stream is null and the data is silently discarded.
        msPushStream?.write(data)
    }

    override fun startSTTEngine(): Boolean {
        // A missing recognizer still reports success, because only the null-safe call chain guards
        // it.
        msRecognizer?.startContinuousRecognitionAsync()?.get()
        return true
    }

    override fun stopSTTEngine() {
        msRecognizer?.stopContinuousRecognitionAsync()?.get()
    }

    /**
     * Closes the objects in the reverse order of their dependencies: the recognizer first, then
     * the audio input, and the speech config last.
     */
    override fun releaseSTTEngine() {
        msRecognizer?.close()
        msRecognizer = null
        msAudioConfig?.close()
        msAudioConfig = null
        msPushStream?.close()
        msPushStream = null
        msSpeechConfig?.close()
        msSpeechConfig = null
    }

    private fun recognitionCanceledHandler(eventArgs: SpeechRecognitionCanceledEventArgs) {
        XLog.w(
            "[SpeechTranscriberAzure] Azure cancellation ==> ${eventArgs.reason.value} - ${eventArgs.errorCode.value} \n ${eventArgs.errorDetails}"
        )
        // Other cancellation reasons, such as end of stream, are only logged.
        if (eventArgs.reason == CancellationReason.Error) {
            reportTranscriptionError("recognition_failed")
        }
    }

    private fun recognizedHandler(event: SpeechRecognitionEventArgs) {
        // The offset and duration are passed on as the SDK gives them, converted to Long but with
        // no unit conversion.
        recognizedResult(event.result.text, event.result.offset.toLong(), event.result.duration.toLong())
    }

    private fun recognizingHandler(event: SpeechRecognitionEventArgs) {
        recognizingTempResult(event.result.text, event.result.offset.toLong(), event.result.duration.toLong())
    }
}
