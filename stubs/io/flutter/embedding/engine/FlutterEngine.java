// Stand-in for Flutter's Android embedding: an engine with no Dart VM, holding the messenger and
// the two platform-views controllers.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final PlatformViewsController2 platformViewsController2 = new PlatformViewsController2();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public PlatformViewsController2 getPlatformViewsController2() {
        return platformViewsController2;
    }
}
