// Stand-in for the ad SDK's ad manager and loader. Plain: every reward load gives a ready ad
// (reported through com.lorradex.qkn.l_2), every express ad is a solid placeholder view; results
// arrive on the main thread.
package adsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.lorradex.qt.kv;
import listeners.RewardLoadListener;

public final class SdkEntry {
    public static final SdkEntry instance = new SdkEntry();

    private SdkEntry() {
    }

    public SdkEntry adManager() {
        return this;
    }

    public AdNative createAdNative(Context context) {
        return new AdNative(context);
    }

    public static final class AdNative {
        private final Context context;
        private final Handler handler = new Handler(Looper.getMainLooper());

        AdNative(Context context) {
            this.context = context;
        }

        public void loadRewardVideoAd(SlotConfig slot, RewardLoadListener listener) {
            com.lorradex.qkn.l_2 events = new com.lorradex.qkn.l_2(listener);
            handler.post(() -> kv.deliverLoaded(events));
        }

        /** The placeholder is expressHeight dp tall, or 100 dp when the slot leaves the size to the SDK. */
        public void loadExpressAd(SlotConfig slot, ExpressAdListener listener) {
            handler.post(() -> {
                float heightDp = slot.expressHeight > 0 ? slot.expressHeight : 100f;
                View view = new View(context);
                view.setBackgroundColor(Color.LTGRAY);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(heightDp * context.getResources().getDisplayMetrics().density)));
                listener.onExpressAdLoad(view);
            });
        }
    }

    public interface ExpressAdListener {
        void onExpressAdLoad(View adView);
    }
}
