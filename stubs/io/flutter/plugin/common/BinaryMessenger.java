// Stand-in for Flutter's BinaryMessenger: the Flutter engine and the Dart app can't be had here.
// There is no codec: the Dart side's part (the example, the tests) hands calls and listeners over
// as plain Java values, routed by channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** The Dart side's method call: answered by the handler set on the channel, or "not implemented". */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result result);

    /** The Dart side's listen on an event channel. */
    void listen(String channel, Object arguments, EventChannel.EventSink events);
}
