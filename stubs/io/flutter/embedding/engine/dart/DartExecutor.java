// Stand-in for Flutter's Android embedding: the engine's messenger. It keeps the handlers by
// channel name and passes every value through StandardMessageCodec, so replies and events reach
// the Dart side as the real codec would deliver them. The Dart side (the start's driver, or a
// test) calls in through call/listen/cancel and hears Android-to-Dart calls through DartSide.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    /** What the Dart side hears from Android. */
    public interface DartSide {
        void onInvoke(String channel, String method, Object arguments, MethodChannel.Result callback);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private volatile DartSide dartSide;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
        DartSide side = dartSide;
        if (side != null) {
            side.onInvoke(channel, method, arguments, callback);
        }
    }

    public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
        return methodHandlers.get(channel);
    }

    public EventChannel.StreamHandler getStreamHandler(String channel) {
        return streamHandlers.get(channel);
    }

    /** A Dart-to-Android call; a channel with no handler answers notImplemented, one that throws an error. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        Reply wrapped = new Reply(reply);
        try {
            handler.onMethodCall(new MethodCall(method, StandardMessageCodec.INSTANCE.convert(arguments)), wrapped);
        } catch (RuntimeException e) {
            // As Flutter's MethodChannel: a handler that throws answers the call with an error.
            wrapped.error("error", e.getMessage(), null);
        }
    }

    /** Dart starts listening; false when the channel has no stream handler. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, new Sink(sink));
        return true;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    /** A reply may be submitted once, as in Flutter. */
    private static final class Reply implements MethodChannel.Result {
        private final MethodChannel.Result target;
        private boolean done;

        Reply(MethodChannel.Result target) {
            this.target = target;
        }

        private synchronized void submit() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
        }

        @Override
        public void success(Object result) {
            Object value = StandardMessageCodec.INSTANCE.convert(result);
            submit();
            target.success(value);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            Object details = StandardMessageCodec.INSTANCE.convert(errorDetails);
            submit();
            target.error(errorCode, errorMessage, details);
        }

        @Override
        public void notImplemented() {
            submit();
            target.notImplemented();
        }
    }

    private static final class Sink implements EventChannel.EventSink {
        private final EventChannel.EventSink target;

        Sink(EventChannel.EventSink target) {
            this.target = target;
        }

        @Override
        public void success(Object event) {
            target.success(StandardMessageCodec.INSTANCE.convert(event));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            target.error(errorCode, errorMessage, StandardMessageCodec.INSTANCE.convert(errorDetails));
        }

        @Override
        public void endOfStream() {
            target.endOfStream();
        }
    }
}
