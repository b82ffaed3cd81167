/*
 * Runs the app's Android side as a Robolectric JUnit test and lets a driver on stdin play the Dart
 * side. main runs Session through JUnitCore. Session starts a FlutterHost, reads one JSON command
 * per line, dispatches it in handle, and calls host.idle() before the next line. Every output line
 * goes through print, and fromJson turns command arguments into the Maps and Lists the channels
 * receive. A command that throws produces a "failed" line, and the loop goes on.
 */
package com.pririnex.cwkj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import com.pririnex.cwkj.subtitle.asr.SubtitleAsrBridgeTest;
import io.flutter.plugin.platform.PlatformView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs MainActivity under Robolectric with the Flutter stand-in, and plays the Dart
 * side from stdin. One JSON command a line:
 * {"id":1,"call":"channel","method":"m","args":{...}}, {"listen":"channel"}, {"cancel":"channel"},
 * {"createView":"viewType","viewId":1,"args":{...}}, {"disposeView":1}, {"intent":"uri"},
 * {"pick":"/path/file.srt"} (or {"pick":null} to cancel the picker), {"wait":ms}.
 * Every reply, event and Android-to-Dart call is printed as one JSON line on stdout.
 */
public final class DartConsole {
    /**
     * OUT writes straight to file descriptor 1, in UTF-8 with autoflush, so it still reaches the
     * real stdout after main points System.out at stderr.
     */
    private static final PrintStream OUT = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) {
        // Robolectric's own logging goes to stderr so that stdout carries only the session.
        System.setOut(System.err);
        // Running Session as a test lets RobolectricTestRunner set up the Android environment
        // before it starts.
        org.junit.runner.Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.err.println("ran " + result.getRunCount() + " ignored " + result.getIgnoreCount());
        // The exit code is 0 only when the session test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Synchronized, so replies and events printed from different threads each come out as a whole
     * line.
     */
    static synchronized void print(JSONObject line) {
        // JSONObject escapes "/" as "\/"; the replace turns "\/data\/x" back into "/data/x".
        OUT.println(line.toString().replace("\\/", "/"));
    }

    /**
     * Takes alternating keys and values: line("id", 1, "reply", x) gives {"id":1,"reply":x}. wrap
     * converts maps, lists and null into JSON values.
     */
    static JSONObject line(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], JSONObject.wrap(keyValues[i + 1]));
            }
        } catch (Exception e) {
            // Checked JSON exceptions are wrapped unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Converts recursively, keeping key order through LinkedHashMap. JSON null becomes Java null,
     * and a missing value (null) stays null.
     */
    static Object fromJson(Object value) throws java.io.IOException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        // Any string ending in .wav that names an existing file is registered, wherever it sits in
        // the arguments.
        if (value instanceof String && ((String) value).endsWith(".wav") && new File((String) value).isFile()) {
            // Decoding media is the Android host's part: a .wav is handed to Robolectric's media shadows.
            SubtitleAsrBridgeTest.registerWav((String) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void run() throws Exception {
            FlutterHost host = FlutterHost.start();
            // Each call from Android to Dart is printed, and its callback is never invoked, so
            // Android never receives a reply.
            host.dart.setDartSide((channel, method, arguments, callback) ->
                    print(line("invoke", channel, "method", method, "args", arguments)));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String text;
            // Reads until stdin closes, then destroys the host.
            while ((text = in.readLine()) != null) {
                if (text.isBlank()) {
                    continue;
                }
                try {
                    handle(host, new JSONObject(text));
                } catch (Exception e) {
                    print(line("failed", text, "message", String.valueOf(e)));
                }
                // Called after every command, failed ones included, before the next line is read.
                host.idle();
            }
            host.destroy();
        }

        private void handle(FlutterHost host, JSONObject command) throws Exception {
            // The id is copied as given; a command without one gets replies with a null id.
            Object id = command.opt("id");
            if (command.has("call")) {
                String channel = command.getString("call");
                Object arguments = fromJson(command.opt("args"));
                // Exactly one of the three callbacks prints a line, tagged with the command's id.
                host.dart.call(channel, command.getString("method"), arguments, new FlutterHost.Reply() {
                    @Override
                    public void success(Object result) {
                        print(line("id", id, "reply", result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        print(line("id", id, "error", errorCode, "message", errorMessage, "details", errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        print(line("id", id, "notImplemented", true));
                    }
                });
            } else if (command.has("listen")) {
                String channel = command.getString("listen");
                // Listens with null arguments. Events, errors and end-of-stream are printed tagged
                // with the channel name, and error details are left out.
                host.dart.listen(channel, null, new io.flutter.plugin.common.EventChannel.EventSink() {
                    @Override
                    public void success(Object event) {
                        print(line("event", channel, "data", event));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        print(line("event", channel, "error", errorCode, "message", errorMessage));
                    }

                    @Override
                    public void endOfStream() {
                        print(line("event", channel, "end", true));
                    }
                });
            } else if (command.has("cancel")) {
                host.dart.cancel(command.getString("cancel"), null);
            } else if (command.has("createView")) {
                int viewId = command.getInt("viewId");
                Object arguments = fromJson(command.opt("args"));
                String viewType = command.getString("createView");
                // The first views controller is tried, then the second; "created" is false when
                // neither makes a view.
                PlatformView view = host.engine.getPlatformViewsController().createView(host.activity, viewType, viewId, arguments);
                if (view == null) {
                    view = host.engine.getPlatformViewsController2().createView(host.activity, viewType, viewId, arguments);
                }
                if (view != null) {
                    // Flutter lays the view into its own hierarchy; here it goes into the activity's content.
                    host.activity.addContentView(view.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                print(line("view", viewId, "created", view != null));
            } else if (command.has("disposeView")) {
                int viewId = command.getInt("disposeView");
                // The view is looked up in the same order and removed from its parent before it is
                // disposed.
                PlatformView view = host.engine.getPlatformViewsController().getView(viewId);
                if (view == null) {
                    view = host.engine.getPlatformViewsController2().getView(viewId);
                }
                if (view != null && view.getView().getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getView().getParent()).removeView(view.getView());
                }
                // The second controller is asked only when the first reports no view was disposed.
                boolean disposed = host.engine.getPlatformViewsController().disposeView(viewId)
                        || host.engine.getPlatformViewsController2().disposeView(viewId);
                print(line("view", viewId, "disposed", disposed));
            } else if (command.has("intent")) {
                // Hands the running activity an ACTION_VIEW intent for the given URI, as a new
                // intent.
                host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(command.getString("intent"))));
            } else if (command.has("pick")) {
                ShadowActivity activity = shadowOf(host.activity);
                // If no activity was started for a result, this throws, and the loop prints a
                // "failed" line.
                Intent started = activity.getNextStartedActivityForResult().intent;
                Object path = command.opt("pick");
                // {"pick":null} returns RESULT_CANCELED with no data. A path returns RESULT_OK
                // with that file's URI.
                Intent data = path == JSONObject.NULL ? null : new Intent().setData(Uri.fromFile(new File((String) path)));
                activity.receiveResult(started, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            } else if (command.has("wait")) {
                long ms = command.getLong("wait");
                long end = System.currentTimeMillis() + ms;
                // For {"wait":500}, the host is waited on until 500 ms have passed, with a limit
                // of 1500 ms.
                host.waitFor(() -> System.currentTimeMillis() >= end, ms + 1000);
            } else {
                // A line that is valid JSON but matches no command is reported, not thrown.
                print(line("failed", command.toString(), "message", "unknown command"));
            }
        }
    }
}
