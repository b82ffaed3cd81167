package com.pririnex.cwkj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The Dart side of the Flutter stand-in, for tests and the start: starts MainActivity as the
 * program does and talks to its channels as Dart would.
 */
public final class FlutterHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final FlutterEngine engine;
    public final DartExecutor dart;
    /** Android-to-Dart calls, each {channel, method, arguments}. */
    public final List<Object[]> dartCalls = Collections.synchronizedList(new ArrayList<>());

    private FlutterHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.engine = activity.getFlutterEngine();
        this.dart = engine.getDartExecutor();
        dart.setDartSide((channel, method, arguments, callback) -> dartCalls.add(new Object[] {channel, method, arguments}));
    }

    public static FlutterHost start() {
        return start(null);
    }

    /** Starts with intent as the launch intent (a cold-start link, say). */
    public static FlutterHost start(Intent intent) {
        ActivityController<MainActivity> controller =
                intent == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        return new FlutterHost(controller.setup());
    }

    /** Calls a method as Dart does and idles the main looper once; the reply may come later. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.call(channel, method, arguments, reply);
        idle();
        return reply;
    }

    /** Waits until reply is answered (30 s at the most). */
    public Reply await(Reply reply) {
        waitFor(() -> reply.done, 30_000);
        return reply;
    }

    /** Listens to an event channel; events (and errors, as Reply) arrive in the returned list. */
    public List<Object> listen(String channel) {
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        boolean listening = dart.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Reply reply = new Reply();
                reply.error(errorCode, errorMessage, errorDetails);
                events.add(reply);
            }

            @Override
            public void endOfStream() {
            }
        });
        if (!listening) {
            throw new AssertionError("no stream handler on " + channel);
        }
        idle();
        return events;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by ms, running what falls due, without waiting. */
    public void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Idles the main looper until condition holds, its clock following real time so that delayed
     * posts fall due as they would on a device; fails after timeoutMs.
     */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            advance(now - last);
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            if (now - start > timeoutMs) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    public void destroy() {
        controller.pause().stop().destroy();
    }

    public static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** One answer from a channel: a value, an error or notImplemented. */
    public static class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String code;
        public String message;
        public Object details;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            return code != null ? "error " + code + ": " + message : notImplemented ? "notImplemented" : String.valueOf(value);
        }
    }
}
