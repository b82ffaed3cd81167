package com.pririnex.cwkj.mt;

import app.concurrent.ResultReporter;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public final class ModelReleaseTask implements Runnable {
    public final MtEngineBridge bridge;
    public final MethodChannel.Result result;
    public final String modelName;

    public ModelReleaseTask(String modelName, MtEngineBridge bridge, MethodChannel.Result result) {
        this.modelName = modelName;
        this.bridge = bridge;
        this.result = result;
    }

    /**
     * The result is always posted to handler, on success and on failure. A null name throws
     * here and goes through the failure path.
     */
    @Override
    public final void run() {
        try {
            // An empty name releases every loaded model
            if (modelName.length() == 0) {
                bridge.engine.releaseAll();
            } else {
                MtEngine engine = bridge.engine;
                // The removal from models and the closing of the model happen under the engine
                // lock. An unknown name still reports success.
                synchronized (engine) {
                    MtEngine.LoadedModel model = engine.models.remove(modelName);
                    if (model != null) {
                        model.encoder.close();
                        model.decoder.close();
                    }
                }
            }
            bridge.handler.post(new ResultReporter(result, 4));
        } catch (Throwable e) {
            Log.w("MtEngineBridge", "release model failed: ".concat(e.getClass().getSimpleName()));
            bridge.handler.post(new ResultReporter(result, 0));
        }
    }
}
