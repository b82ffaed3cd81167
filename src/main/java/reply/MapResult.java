package reply;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a Flutter result with a value on the thread it is posted to. Kind tells the caller:
 * 0 = Alipay pay, 1 = subtitle probe, 2 = subtitle extract; all reply the value as it is.
 */
public final class MapResult implements Runnable {
    public final MethodChannel.Result result;
    public final Object value;
    public final int kind;

    public MapResult(MethodChannel.Result result, Object value, int kind) {
        this.result = result;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        result.success(value);
    }
}
