package app.concurrent;

import android.os.Handler;
import android.util.Log;

import com.pririnex.cwkj.mt.MtEngine;
import com.pririnex.cwkj.mt.MtEngineBridge;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Loads the translation model on the calling thread and always replies through the bridge's
 * handler, never directly.
 */
public final class ModelLoadTask implements Runnable {
    private final Map params;

    private final MtEngineBridge bridge;
    private final String modelDir;
    private final String sourceLang;
    private final String targetLang;
    private final int threads;
    private final MethodChannel.Result result;

    public ModelLoadTask(Map params, MtEngineBridge bridge, String modelDirectory, String source, String target, int threads, MethodChannel.Result result) {
        this.params = params;
        this.bridge = bridge;
        this.modelDir = modelDirectory;
        this.sourceLang = source;
        this.targetLang = target;
        this.threads = threads;
        this.result = result;
    }

    @Override
    public void run() {
        Map modelPathMap = this.params;
        MtEngineBridge mtEngineBridge = this.bridge;
        Handler uiHandler = mtEngineBridge.handler;
        String dir = this.modelDir;
        String source = this.sourceLang;
        String target = this.targetLang;
        int numThreads = this.threads;
        MethodChannel.Result replyRef = this.result;
        int nativeArg = MtEngineBridge.ZERO;
        try {
            // A failure to parse params into ModelMeta takes the same failure path as a failed
            // load.
            MtEngine.ModelMeta meta = MtEngine.ModelMeta.Companion.fromMap(modelPathMap);
            mtEngineBridge.engine.loadModel(dir, source, target, meta, numThreads);
            uiHandler.post(new ResultReporter(replyRef, 1));
        } catch (Throwable t) {
            String simpleName = t.getClass().getSimpleName();
            Log.w("MtEngineBridge", "load model failed: ".concat(simpleName));
            uiHandler.post(new ResultReporter(replyRef, 2));
        }
    }
}
