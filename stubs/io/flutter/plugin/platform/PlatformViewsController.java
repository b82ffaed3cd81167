// Stand-in for Flutter's Android embedding: creates and disposes the platform views that the
// Dart side asks for, through the factories in its registry.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.StandardMessageCodec;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** Null when no factory is registered for viewType. */
    public PlatformView createView(Context context, String viewType, int viewId, Object args) {
        PlatformViewFactory factory = registry.getFactory(viewType);
        if (factory == null) {
            return null;
        }
        PlatformView view = factory.create(context, viewId, factory.getCreateArgsCodec().convert(args));
        views.put(viewId, view);
        return view;
    }

    public PlatformView getView(int viewId) {
        return views.get(viewId);
    }

    public boolean disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view == null) {
            return false;
        }
        view.dispose();
        return true;
    }

    /** Disposes every view, as the engine does when it detaches. */
    public static void b(PlatformViewsController controller) {
        for (Integer viewId : controller.views.keySet().toArray(new Integer[0])) {
            controller.disposeView(viewId);
        }
    }
}
