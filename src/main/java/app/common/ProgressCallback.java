package app.common;

import app.collections.MapBuilder;
import app.tuple.KeyValue;

import com.pririnex.cwkj.subtitle.asr.SubtitleAsrBridge;

import dispatch.EventMessage;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The progress callback of a recognition run. Kind 2: owner is the {@link SubtitleAsrBridge}, and
 * each call posts a progress event to its channel.
 */
public final class ProgressCallback implements Function2<Long, Long, Unit> {
    public final int kind;
    public final Object owner;

    public ProgressCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Unit invoke(Long positionMs, Long durationMs) {
        if (kind == 2) {
            SubtitleAsrBridge bridge = (SubtitleAsrBridge) owner;
            bridge.mainHandler.post(new EventMessage(5, bridge, MapBuilder.of(
                    new KeyValue("type", "progress"),
                    new KeyValue("positionMs", positionMs),
                    new KeyValue("durationMs", durationMs))));
        }
        return Unit.INSTANCE;
    }
}
