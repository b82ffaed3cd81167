package app.bridge;

import android.os.Handler;
import android.util.Log;

import com.pririnex.cwkj.ads.GroMoreBridge;
import com.pririnex.cwkj.ads.EmitEventResult;
import com.pririnex.cwkj.mt.MtEngineBridge;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;
import java.util.ArrayList;

import app.collections.MapBuilder;
import dispatch.EventMessage;
import app.concurrent.ResultReporter;
import app.tuple.KeyValue;

/**
 * Either emits a reward event over the GroMore bridge's channel ({@link #EVENT_EMIT}) or runs an
 * MT engine translation and posts the outcome to the bridge's handler ({@link #TRANSLATE}).
 */
public final class BridgeTask implements Runnable {

    /**
     * Mode selects which constructor filled the shared fields, so every cast in run() depends on
     * it.
     */
    static final int EVENT_EMIT = 0;
    static final int TRANSLATE = 1;

    public final int mode;

    /** The session id when emitting an event, the {@link MtEngineBridge} when translating. */
    public final Object source;
    /** The event type when emitting an event, the text when translating. */
    public final String eventType;
    /** The message when emitting an event, the item list when translating. */
    public final Serializable payload;
    /**
     * Holds the reward amount when emitting an event, the code passed to translate when
     * translating.
     */
    public final int code;
    public final boolean flag;
    /** The {@link GroMoreBridge} when emitting an event, the {@link MethodChannel.Result} when translating. */
    public final Object callback;

    /**
     * Builds a translation task. Any mode other than EVENT_EMIT runs the translation branch.
     */
    public BridgeTask(
            MtEngineBridge textTranslator, String text, ArrayList items,
            int code, boolean flag, MethodChannel.Result result) {
        this.mode = TRANSLATE;
        this.source = textTranslator;
        this.eventType = text;
        this.payload = items;
        this.code = code;
        this.flag = flag;
        this.callback = result;
    }

    public BridgeTask(
            String eventType,
            String sessionId,
            boolean rewarded,
            GroMoreBridge bridge,
            int rewardAmount,
            String message) {
        this.mode = EVENT_EMIT;
        this.eventType = eventType;
        this.source = sessionId;
        this.flag = rewarded;
        this.callback = bridge;
        this.code = rewardAmount;
        this.payload = message;
    }

    @Override
    public void run() {
        switch (mode) {
            case EVENT_EMIT: {
                GroMoreBridge bridge = (GroMoreBridge) callback;
                // The last argument is built from the event type alone and receives the Flutter
                // side's reply to this call.
                bridge.channel.invokeMethod(
                        "onRewardEvent",
                        MapBuilder.of(new KeyValue[] {
                                new KeyValue("type", eventType),
                                new KeyValue("sessionId", (String) source),
                                new KeyValue("rewarded", flag),
                                new KeyValue("rewardAmount", code),
                                new KeyValue("message", (String) payload)}),
                        new EmitEventResult(eventType));
                break;
            }

            // Handles TRANSLATE. The outcome always goes through the bridge's handler, never
            // straight to the result from this thread.
            default: {
                final MtEngineBridge textTranslator = (MtEngineBridge) source;
                final Handler mainHandler = textTranslator.handler;
                final String text = eventType;
                final ArrayList items = (ArrayList) payload;
                final MethodChannel.Result result = (MethodChannel.Result) callback;
                // Every Throwable, Errors included, is caught, so the result is answered exactly
                // once: with the translated list, or with failure code 3.
                try {
                    final ArrayList translated = textTranslator.engine.translate(text, items, code, flag);
                    mainHandler.post(new EventMessage(4, result, translated));
                } catch (Throwable t) {
                    // Only the exception's class name goes in the message. The throwable itself is
                    // attached as the log cause.
                    Log.w("MtEngineBridge", "translate failed: " + t.getClass().getSimpleName(), t);
                    mainHandler.post(new ResultReporter(result, 3));
                }
                break;
            }
        }
    }
}
