/*
 * Schedules a new ad measurement after each layout change while the view is attached and not
 * disposed. Because any pending measurement is cancelled first, a burst of layout changes leads to
 * one measurement 120 ms after the last change.
 */
package com.pririnex.cwkj.ads;

import android.os.Handler;
import android.view.View;

public final class AdLayoutChangeListener implements View.OnLayoutChangeListener {
    public final AdDisplayPlatformView view;

    public AdLayoutChangeListener(AdDisplayPlatformView view) {
        this.view = view;
    }

    @Override
    public final void onLayoutChange(View changedView, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (view.viewAttached && !view.disposed) {
            // Re-measure the ad shortly after its layout changes
            Handler handler = view.handler;
            AdDisplayTask measureTask = view.measureTask;
            handler.removeCallbacks(measureTask);
            handler.postDelayed(measureTask, 120L);
        }
    }
}
