/*
 * Each constructor fixes the mode, and run() reads the shared fields code, message and bridge with
 * the meaning that mode gives them. In the init-failure mode it clears the GroMore bridge's
 * initializing and initialized flags, then answers the Flutter result with an error. In the
 * subtitle mode it runs the extraction on whatever thread calls run(). It then answers the result
 * only through a post to the subtitle bridge's main handler.
 */
package app.bridge;

import android.os.Handler;
import android.util.Log;

import com.pririnex.cwkj.ads.GroMoreBridge;
import com.pririnex.cwkj.subtitle.EmbeddedSubtitleExtractor;
import com.pririnex.cwkj.subtitle.SubtitleBridge;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import reply.MapResult;
import reply.ThrowableResult;

/**
 * Answers a Flutter result: reports a failed GroMore init ({@link #GROMORE_INIT}) or extracts an
 * embedded subtitle and posts the outcome to the subtitle bridge's handler ({@link #EMBEDDED_SUBTITLE}).
 */
public final class ResultTask implements Runnable {

    /**
     * Mode decides whether bridge is cast to GroMoreBridge or SubtitleBridge in run().
     */
    static final int GROMORE_INIT = 0;
    static final int EMBEDDED_SUBTITLE = 1;

    public final int mode;

    public final MethodChannel.Result callback;
    public final MethodChannel.MethodCallHandler bridge;
    /**
     * Holds the init error code in init-failure mode and the format ordinal passed to the
     * extractor in subtitle mode.
     */
    public final int code;
    /**
     * Holds the init error message (null falls back to a fixed default text) or the subtitle file
     * path.
     */
    public final String message;

    public ResultTask(GroMoreBridge bridge, int code, String message, MethodChannel.Result callback) {
        this.mode = GROMORE_INIT;
        this.bridge = bridge;
        this.code = code;
        this.message = message;
        this.callback = callback;
    }

    public ResultTask(SubtitleBridge bridge, String filePath, int formatOrdinal, MethodChannel.Result callback) {
        this.mode = EMBEDDED_SUBTITLE;
        this.bridge = bridge;
        this.message = filePath;
        this.code = formatOrdinal;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (mode) {
            case GROMORE_INIT: {
                GroMoreBridge bridge = (GroMoreBridge) this.bridge;
                // Resets both flags, so the bridge reports neither an init in progress nor a
                // finished init.
                bridge.initializing = false;
                bridge.initialized = false;
                Log.w("GroMoreBridge", "GroMore init failed: code=" + code + " msg=" + message);
                callback.error("GROMORE_INIT_FAILED",
                        message == null ? "\u5e7f\u544a SDK \u521d\u59cb\u5316\u5931\u8d25" : message, code);
                break;
            }
            // Handles EMBEDDED_SUBTITLE, the only other mode either constructor sets.
            default: {
                final Handler mainHandler = ((SubtitleBridge) bridge).mainHandler;
                final String filePath = message;
                final int formatOrdinal = code;
                try {
                    final Map result = EmbeddedSubtitleExtractor.extractCues(formatOrdinal, filePath);
                    mainHandler.post(new MapResult(callback, result, 2));
                } catch (Throwable t) {
                    Log.w("AppSubtitle", "embedded subtitle extract failed: " + t.getClass().getSimpleName());
                    mainHandler.post(new ThrowableResult(callback, t, 2));
                }
                break;
            }
        }
    }
}
