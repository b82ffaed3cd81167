/*
 * Loads a model on a worker thread and reports the outcome through the bridge's handler. run
 * converts the metadata map into a model-meta object and asks the bridge's engine to load the
 * encoder and decoder paths with the given thread count. It then posts a ResultReporter with code
 * 1 on success or code 2 on any Throwable, so the MethodChannel result is answered once, on the
 * handler's thread.
 */
package app.concurrent;

import android.os.Handler;
import android.util.Log;

import com.pririnex.cwkj.mt.MtEngine;
import com.pririnex.cwkj.mt.MtEngineBridge;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class ModelLoadTask implements Runnable {
    private final Map metaMap;

    private final MtEngineBridge bridge;
    private final String key;
    private final String encoderPath;
    private final String decoderPath;
    private final int intraOpThreads;
    private final MethodChannel.Result result;

    public ModelLoadTask(Map metaMap, MtEngineBridge bridge, String key, String encoderPath, String decoderPath, int intraOpThreads, MethodChannel.Result result) {
        this.metaMap = metaMap;
        this.bridge = bridge;
        this.key = key;
        this.encoderPath = encoderPath;
        this.decoderPath = decoderPath;
        this.intraOpThreads = intraOpThreads;
        this.result = result;
    }

    @Override
    public void run() {
        // The handler is read before the try so that the success path and the failure path post
        // through the same one.
        Handler uiHandler = bridge.handler;
        try {
            MtEngine.ModelMeta meta = MtEngine.ModelMeta.Companion.fromMap(metaMap);
            bridge.engine.loadModel(key, encoderPath, decoderPath, meta, intraOpThreads);
            uiHandler.post(new ResultReporter(result, 1));
        } catch (Throwable t) {
            // Only the exception's class name is logged, not its message or stack trace.
            String simpleName = t.getClass().getSimpleName();
            Log.w("MtEngineBridge", "load model failed: ".concat(simpleName));
            uiHandler.post(new ResultReporter(result, 2));
        }
    }
}
