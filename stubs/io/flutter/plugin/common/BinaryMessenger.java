// Stand-in for Flutter's Android embedding (not served by Maven Central): the messenger between
// the Android host and the Dart side, keyed by channel name. No bytes cross it: values travel as
// StandardMessageCodec would deliver them.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** An Android-to-Dart call; the Dart side may answer through callback. */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
