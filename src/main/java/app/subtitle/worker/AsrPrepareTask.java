/*
 * Loads the ASR model by calling bridge.engine.prepare with the stored paths, thread count, flag
 * and language. It then posts a ResultReporter for the MethodChannel result to the bridge's
 * mainHandler. The reporter gets 7 on success, 8 when prepare throws IllegalArgumentException and
 * 5 for any other Throwable.
 */
package app.subtitle.worker;

import android.os.Handler;
import android.util.Log;

import app.concurrent.ResultReporter;

import com.pririnex.cwkj.subtitle.asr.SubtitleAsrBridge;

import io.flutter.plugin.common.MethodChannel;

/** 加载模型任务：结果经 mainHandler 投递。 */
public final class AsrPrepareTask implements Runnable {
    public final SubtitleAsrBridge bridge;
    public final String encoderPath;
    public final String decoderPath;
    public final String tokensPath;
    public final int threads;
    public final boolean perfLedger;
    public final String language;
    public final MethodChannel.Result result;

    public AsrPrepareTask(SubtitleAsrBridge bridge, String encoderPath, String decoderPath,
                          String tokensPath, int threads, boolean perfLedger, String language,
                          MethodChannel.Result result) {
        this.bridge = bridge;
        this.encoderPath = encoderPath;
        this.decoderPath = decoderPath;
        this.tokensPath = tokensPath;
        this.threads = threads;
        this.perfLedger = perfLedger;
        this.language = language;
        this.result = result;
    }

    @Override
    public final void run() {
        // The handler is read once before the try, and each of the three branches posts one
        // reporter to it.
        Handler main = bridge.mainHandler;
        try {
            bridge.engine.prepare(encoderPath, decoderPath, tokensPath, threads, perfLedger, language);
            main.post(new ResultReporter(result, 7));
        } catch (IllegalArgumentException e) {
            // This catch comes before the Throwable one, so bad arguments get their own code and
            // only the message is logged, with no stack trace.
            Log.w("SubtitleAsrBridge", "prepare failed: " + e.getMessage());
            main.post(new ResultReporter(result, 8));
        } catch (Throwable e) {
            // Any other failure, Errors included, logs the class name and the full stack trace.
            Log.w("SubtitleAsrBridge", "prepare failed: " + e.getClass().getSimpleName(), e);
            main.post(new ResultReporter(result, 5));
        }
    }
}
