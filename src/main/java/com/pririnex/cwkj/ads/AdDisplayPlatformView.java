/*
 * Shows one express ad inside a FrameLayout that Flutter embeds. startLoad asks the ad SDK for a
 * single ad and adds the view it hands back to the container. The load and render timeout tasks
 * are queued with delays and removed when their stage ends, and the measure task is queued on
 * attach and after loading. The flags disposed, loading and loaded gate each step, so a late SDK
 * answer after an error or dispose is dropped, and reportError and dispose both clear every
 * pending task.
 */
package com.pririnex.cwkj.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

import adsdk.SdkEntry;
import adsdk.SlotConfig;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * A display ad in a Flutter platform view. Creation params: placementId (String) and maxHeightDp
 * (number). Events go to Dart on the channel "com.pririnex.cwkj/display_ad_&lt;viewId&gt;":
 * loaded and resized {heightDp, placementId}, error {code, message, placementId}.
 */
public final class AdDisplayPlatformView implements PlatformView {
    static final long LOAD_TIMEOUT_MS = 10_000L;
    static final long RENDER_TIMEOUT_MS = 10_000L;

    public final Context context;
    public final MethodChannel channel;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final String placementId;
    public final double maxHeightDp;
    public final AdDisplayTask measureTask = new AdDisplayTask(this, 2);
    public final AdDisplayTask loadTimeoutTask = new AdDisplayTask(this, 0);
    public final AdDisplayTask renderTimeoutTask = new AdDisplayTask(this, 1);
    private final FrameLayout container;

    public boolean disposed;
    public boolean loading;
    public boolean loaded;
    public boolean rendered;
    public boolean viewAttached;
    public double reportedHeightDp;
    public int measureRetries;
    public View adView;

    public AdDisplayPlatformView(Context context, BinaryMessenger messenger, int viewId, Map<?, ?> params) {
        this.context = context;
        this.channel = new MethodChannel(messenger, "com.pririnex.cwkj/display_ad_" + viewId);
        Object placement = params == null ? null : params.get("placementId");
        // A missing or non-string placementId becomes an empty string, which is still passed to
        // the SDK as the code id.
        this.placementId = placement instanceof String ? (String) placement : "";
        Object maxHeight = params == null ? null : params.get("maxHeightDp");
        // Without a maximum the height is only held at 40 dp or more.
        this.maxHeightDp = maxHeight instanceof Number ? ((Number) maxHeight).doubleValue() : Double.MAX_VALUE;
        container = new FrameLayout(context);
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                viewAttached = true;
                // Removing the task before posting it means re-attaching does not queue it twice.
                handler.removeCallbacks(measureTask);
                handler.post(measureTask);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                viewAttached = false;
            }
        });
        handler.post(new AdDisplayTask(this, 3));
    }

    /** Loads the ad once; the load timeout runs until the SDK hands over the ad view. */
    public void startLoad() {
        // Calls made while a load is running, after one succeeded, or after dispose do nothing;
        // once reportError clears loading, a new load may start.
        if (disposed || loading || loaded) {
            return;
        }
        loading = true;
        // This is queued before the request, so the timeout also covers an SDK that never calls
        // back.
        handler.postDelayed(loadTimeoutTask, LOAD_TIMEOUT_MS);
        SlotConfig slot = new SlotConfig();
        slot.codeId = placementId;
        slot.adCount = 1;
        SdkEntry.instance.adManager().createAdNative(context).loadExpressAd(slot, view -> {
            // An answer that arrives after dispose, or after reportError cleared loading, is
            // ignored, and its view is never added.
            if (disposed || !loading) {
                return;
            }
            loading = false;
            handler.removeCallbacks(loadTimeoutTask);
            adView = view;
            view.addOnLayoutChangeListener(new AdLayoutChangeListener(this));
            container.addView(view);
            // The render timeout runs until the measure task sees a height.
            handler.postDelayed(renderTimeoutTask, RENDER_TIMEOUT_MS);
            handler.post(measureTask);
        });
    }

    public void reportError(String code, String message) {
        if (disposed) {
            return;
        }
        loading = false;
        // All three pending tasks are removed, so no timeout or measure fires after the error is
        // reported.
        handler.removeCallbacks(loadTimeoutTask);
        handler.removeCallbacks(renderTimeoutTask);
        handler.removeCallbacks(measureTask);
        sendEvent("error", MapsKt.mapOf(new Pair[]{
                new Pair("code", code),
                new Pair("message", message),
                new Pair("placementId", placementId)}));
    }

    /** Posted, so that events reach Dart on the main thread and are dropped after dispose. */
    public void sendEvent(String type, Map arguments) {
        handler.post(new AdMethodCallTask(this, type, arguments));
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        // This is set first, so the SDK callback and any later startLoad or reportError stop here.
        disposed = true;
        loading = false;
        handler.removeCallbacks(loadTimeoutTask);
        handler.removeCallbacks(renderTimeoutTask);
        handler.removeCallbacks(measureTask);
        container.removeAllViews();
        adView = null;
    }
}
