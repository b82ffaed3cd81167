/*
 * Answers a Flutter MethodChannel result with a reply chosen by an integer code, so that the code
 * can be posted to another thread and the answer sent there, as ModelLoadTask does with the bridge
 * handler.
 */
package app.concurrent;

import io.flutter.plugin.common.MethodChannel;

public final class ResultReporter implements Runnable {
    /**
     * Codes 1, 4, 6 and 7 reply true, 0 replies false, and 2, 3, 5 and 8 reply with an error code
     * and a Chinese message; any other value replies not-implemented.
     */
    private final int code;
    private final MethodChannel.Result result;

    public ResultReporter(MethodChannel.Result result, int code) {
        this.code = code;
        this.result = result;
    }

    @Override
    public void run() {
        switch (code) {
            case 0 : {
                result.success(Boolean.FALSE);
                return;
            }
            case 1 : {
                result.success(Boolean.TRUE);
                return;
            }
            case 2 : {
                // Error replies carry a null details object.
                result.error("MT_LOAD_FAILED", "翻译模型加载失败", null);
                return;
            }
            case 3 : {
                result.error("MT_INFERENCE_FAILED", "翻译推理失败", null);
                return;
            }
            case 4 : {
                result.success(Boolean.TRUE);
                return;
            }
            case 5 : {
                result.error("ASR_MODEL_LOAD_FAILED", "识别模型加载失败", null);
                return;
            }
            case 6 : {
                result.success(Boolean.TRUE);
                return;
            }
            case 7 : {
                result.success(Boolean.TRUE);
                return;
            }
            case 8 : {
                result.error("ASR_MODEL_MISSING", "识别模型文件缺失", null);
                return;
            }
            // For example, code 9 or -1 lands here.
            default :
                result.notImplemented();
                return;
        }
    }
}
