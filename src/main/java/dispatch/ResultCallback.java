package dispatch;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/** Answers a MethodChannel.Result with a map, posted to the handler's (platform) thread. */
public final class ResultCallback {
    private final Handler handler;
    private final MethodChannel.Result result;

    public ResultCallback(Handler handler, MethodChannel.Result result) {
        this.handler = handler;
        this.result = result;
    }

    public void invoke(Map<String, ?> value) {
        handler.post(new EventMessage(4, result, value));
    }
}
