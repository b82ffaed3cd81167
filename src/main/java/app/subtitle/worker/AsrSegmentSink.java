/*
 * Forwards each recognised segment as an EventMessage posted on bridge.mainHandler, so it is
 * handled on that handler's thread rather than on the caller's.
 */
package app.subtitle.worker;

import app.collections.MapBuilder;
import app.tuple.KeyValue;

import com.pririnex.cwkj.subtitle.asr.SubtitleAsrBridge;

import dispatch.EventMessage;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/** The segment sink of a recognition run: posts each recognised segment to the bridge's channel. */
public final class AsrSegmentSink implements Function3<Long, Long, String, Unit> {
    public final SubtitleAsrBridge bridge;

    public AsrSegmentSink(SubtitleAsrBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public Unit invoke(Long startMs, Long endMs, String text) {
        // The map keeps the order type, startMs, endMs, text, because MapBuilder fills a
        // LinkedHashMap.
        bridge.mainHandler.post(new EventMessage(5, bridge, MapBuilder.of(
                new KeyValue("type", "segment"),
                new KeyValue("startMs", startMs),
                new KeyValue("endMs", endMs),
                new KeyValue("text", text))));
        return Unit.INSTANCE;
    }
}
