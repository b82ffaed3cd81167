package app.concurrent;

import com.pririnex.cwkj.mt.MtEngineBridge;
import com.pririnex.cwkj.subtitle.asr.SubtitleAsrBridge;

import io.flutter.plugin.common.MethodChannel;

/**
 * Sends one fixed reply to a Flutter MethodChannel.Result. It is posted to the UI handler because
 * replies belong on the platform thread.
 */
public final class ResultReporter implements Runnable {
    private final int code;
    private final MethodChannel.Result result;

    public ResultReporter(MethodChannel.Result result, int i) {
        this.code = i;
        this.result = result;
    }

    /**
     * Run each instance once, since a Result takes a single reply. Codes: 0 is false; 1, 4, 6 and
     * 7 are true; 2 and 3 are translation errors; 5 and 8 are ASR model errors; anything else is
     * notImplemented.
     */
    @Override
    public void run() {
        Object trueValue = Boolean.TRUE;
        int i = this.code;
        MethodChannel.Result result1 = this.result;
        switch (i) {
            case 0 : {
                int nativeArg = MtEngineBridge.ZERO;
                result1.success(Boolean.FALSE);
                return;
            }
            case 1 : {
                int nativeArg = MtEngineBridge.ZERO;
                result1.success(trueValue);
                return;
            }
            case 2 : {
                int nativeArg = MtEngineBridge.ZERO;
                result1.error("MT_LOAD_FAILED", "翻译模型加载失败", null);
                return;
            }
            case 3 : {
                int nativeArg = MtEngineBridge.ZERO;
                result1.error("MT_INFERENCE_FAILED", "翻译推理失败", null);
                return;
            }
            case 4 : {
                int nativeArg = MtEngineBridge.ZERO;
                result1.success(trueValue);
                return;
            }
            case 5 : {
                int nativeArg = SubtitleAsrBridge.initMarker;
                result1.error("ASR_MODEL_LOAD_FAILED", "识别模型加载失败", null);
                return;
            }
            case 6 : {
                int nativeArg = SubtitleAsrBridge.initMarker;
                result1.success(trueValue);
                return;
            }
            case 7 : {
                int nativeArg = SubtitleAsrBridge.initMarker;
                result1.success(trueValue);
                return;
            }
            case 8 : {
                int nativeArg = SubtitleAsrBridge.initMarker;
                result1.error("ASR_MODEL_MISSING", "识别模型文件缺失", null);
                return;
            }
            default :
                result1.notImplemented();
                return;
        }
    }
}
