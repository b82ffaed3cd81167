/*
 * Sends a method call over the view's channel when run. The call is dropped if the view was
 * disposed after the task was queued.
 */
package com.pririnex.cwkj.ads;

import java.util.Map;

public final class AdMethodCallTask implements Runnable {
    public final Map arguments;
    public final String method;
    public final AdDisplayPlatformView view;

    public AdMethodCallTask(AdDisplayPlatformView view, String method, Map arguments) {
        this.view = view;
        this.method = method;
        this.arguments = arguments;
    }

    @Override
    public final void run() {
        if (view.disposed) {
            return;
        }
        view.channel.invokeMethod(this.method, this.arguments);
    }
}
