// Stand-in for the ad SDK's reward video ad as the app holds it: ready until shown; a show reports
// shown, then closed, to the listener, and never a verified reward.
package com.lorradex.qt;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import com.adprovider.reward.WrappedValue;
import java.util.function.Function;
import listeners.RewardShowListener;
import mediation.MediationRewardManager;

public class kv implements WrappedValue {
    private final o_2 ad;

    public kv(o_2 ad) {
        this.ad = ad;
    }

    public MediationRewardManager getMediationManager() {
        return ad == null ? null : new MediationRewardManager(!ad.shown);
    }

    public void setRewardAdInteractionListener(RewardShowListener listener) {
        ad.showEvents = new com.lorradex.quu.yb(listener);
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        if (ad.shown) {
            throw new IllegalStateException("reward ad already shown");
        }
        ad.shown = true;
        Function<Object, Object> events = ad.showEvents;
        if (events == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> events.apply(event(121101)));
        handler.post(() -> events.apply(event(121103)));
    }

    static SparseArray<Object> event(int code, Object... values) {
        SparseArray<Object> event = new SparseArray<>();
        event.put(-99999987, code);
        for (int i = 0; i < values.length; i++) {
            event.put(i, values[i]);
        }
        return event;
    }

    /** Reports a loaded ad to the app's load adapter, as the SDK does: loaded, then cached. */
    public static void deliverLoaded(Function<Object, Object> loadEvents) {
        o_2 ad = new o_2();
        loadEvents.apply(event(124102, ad));
        loadEvents.apply(event(124103, ad));
    }
}
