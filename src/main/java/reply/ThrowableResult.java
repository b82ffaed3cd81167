package reply;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a Flutter result with an error on the thread it is posted to. Kind picks the code:
 * 0 = Alipay pay (as AlipayBridge), 1 = subtitle probe, 2 = subtitle extract.
 */
public final class ThrowableResult implements Runnable {
    public final MethodChannel.Result result;
    public final Throwable error;
    public final int kind;

    public ThrowableResult(MethodChannel.Result result, Throwable error, int kind) {
        this.result = result;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        String message = error.getMessage();
        switch (kind) {
            case 0:
                result.error("PLATFORM_FAILED", message == null ? "\u652f\u4ed8\u5b9d\u652f\u4ed8\u5931\u8d25" : message, null);
                break;
            case 1:
                result.error("SUBTITLE_PROBE_FAILED", message, null);
                break;
            default:
                result.error("SUBTITLE_EXTRACT_FAILED", message, null);
                break;
        }
    }
}
