/*
 * Runs one of four jobs against a shared AdDisplayPlatformView, chosen by the action code: a
 * load-timeout check, a render-timeout check, a height measurement, or starting the load. Each job
 * reads or sets the view's flags (loading, loaded, rendered, disposed, viewAttached) and uses the
 * view's handler to cancel or reschedule tasks. A measurement turns the ad's pixel height into
 * clamped dp and sends "loaded" the first time, then "resized" when the height changes.
 */
package com.pririnex.cwkj.ads;

import android.os.Handler;
import android.view.View;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class AdDisplayTask implements Runnable {
    // 0: load timeout, 1: render timeout, 2: measure the ad height, other: start loading
    public final int action;
    public final AdDisplayPlatformView view;

    public AdDisplayTask(AdDisplayPlatformView view, int action) {
        this.action = action;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Reports only if loading began and nothing has loaded or rendered yet, so a
                // timeout that fires after success does nothing.
                if (view.loading && !view.loaded && !view.rendered) {
                    view.reportError("AD_LOAD_TIMEOUT", "\u5e7f\u544a\u52a0\u8f7d\u8d85\u65f6");
                }
                return;
            case 1:
                // Unlike the load timeout, this check does not require loading to have started.
                if (!view.loaded && !view.rendered) {
                    view.reportError("AD_RENDER_TIMEOUT", "\u5e7f\u544a\u6e32\u67d3\u8d85\u65f6");
                }
                return;
            case 2: {
                String placementId = view.placementId;
                Handler handler = view.handler;
                // A disposed or detached view is skipped with no retry scheduled.
                if (!view.disposed && view.viewAttached) {
                    View adView = view.adView;
                    if (adView != null) {
                        int height = adView.getHeight();
                        if (height <= 0) {
                            boolean loaded = view.loaded;
                            if (!loaded) {
                                int retries = view.measureRetries;
                                // Retry measuring a few times while the view has no height yet
                                if (retries < 12) {
                                    view.measureRetries = retries + 1;
                                    AdDisplayTask measureTask = view.measureTask;
                                    // Removing before posting keeps at most one measurement
                                    // pending; twelve retries 100 ms apart wait about 1.2 s in
                                    // total.
                                    handler.removeCallbacks(measureTask);
                                    handler.postDelayed(measureTask, 100L);
                                    return;
                                }
                            }
                            // Reached once retries run out; after a successful load a zero height
                            // is ignored and the last reported height stays.
                            if (!loaded) {
                                view.reportError("AD_RENDER_FAILED", "\u5e7f\u544a\u89c6\u56fe\u9ad8\u5ea6\u5f02\u5e38");
                            }
                        } else {
                            float density = view.context.getResources().getDisplayMetrics().density;
                            // Falls back to 1 so a zero density cannot cause a division by zero.
                            float scale = density > 0.0F ? density : 1.0F;
                            // For example, 300 px at density 2.0 gives 150 dp, while 50 px gives
                            // 25 dp, which is raised to 40.
                            double heightDp = RangesKt.coerceIn((double) height / scale, 40.0, view.maxHeightDp);
                            if (!view.loaded) {
                                view.loaded = true;
                                view.rendered = true;
                                view.reportedHeightDp = heightDp;
                                // Cancels the pending timeout tasks once the ad has been measured.
                                handler.removeCallbacks(view.loadTimeoutTask);
                                handler.removeCallbacks(view.renderTimeoutTask);
                                view.sendEvent("loaded", MapsKt.mapOf(new Pair[]{
                                        new Pair("heightDp", heightDp),
                                        new Pair("placementId", placementId)}));
                            } else if (Math.abs(heightDp - view.reportedHeightDp) >= 0.5) {
                                // Small changes are filtered out: 150 to 150.4 dp sends nothing,
                                // while 150 to 151 dp sends "resized".
                                view.reportedHeightDp = heightDp;
                                view.sendEvent("resized", MapsKt.mapOf(new Pair[]{
                                        new Pair("heightDp", heightDp),
                                        new Pair("placementId", placementId)}));
                            }
                        }
                    }
                }
                return;
            }
            default:
                // Any code other than 0, 1 or 2 starts loading.
                view.startLoad();
                return;
        }
    }
}
