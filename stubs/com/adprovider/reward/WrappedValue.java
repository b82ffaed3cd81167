// Stand-in for the ad SDK's loaded reward video ad, as the app shows it.
package com.adprovider.reward;

import android.app.Activity;

public interface WrappedValue {
    void showRewardVideoAd(Activity activity);
}
