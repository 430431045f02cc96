// Stand-in for Google Mobile Ads' rewarded video: no ad is ever served, so it never rewards.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        RewardedVideoAdListener listener = this.listener;
        // 3: there is no ad to fill the request
        new Handler(Looper.getMainLooper()).post(() -> listener.onRewardedVideoAdFailedToLoad(3));
    }

    // No ad is ever loaded, so there is nothing to show.
    public void show() {
    }
}
