package dispatch;

import com.pririnex.cwkj.subtitle.asr.SubtitleAsrBridge;
import com.pririnex.cwkj.torrent.TorrentBridge;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * Delivers a payload on the thread it is posted to: kind 4 answers a MethodChannel.Result,
 * kind 5 sends an ASR event to Dart, kind 8 sends a torrent event to the bridge's event sink.
 */
public final class EventMessage implements Runnable {
    private final int kind;
    private final Object target;
    private final Object payload;

    public EventMessage(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                ((MethodChannel.Result) target).success(payload);
                return;
            case 5:
                ((SubtitleAsrBridge) target).channel.invokeMethod("event", payload);
                return;
            case 8:
                EventChannel.EventSink sink = ((TorrentBridge) target).eventSink;
                if (sink != null) sink.success(payload);
        }
    }
}
