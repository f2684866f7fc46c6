/*
 * Keeps the sink Dart currently listens with; it is null before the first listen and after a
 * cancel, so senders must check for null.
 */
package cn.bravedor.android.bravedor.media

import io.flutter.plugin.common.EventChannel

/**
 * Hands the transcription events on to Dart through the sink it listens with.
 */
class TranscriptionStreamHandler : EventChannel.StreamHandler {
    var eventSink: EventChannel.EventSink? = null
        private set

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
