// Stand-in for the AppLovin MAX SDK: a blank rewarded ad, one instance per ad unit id; a load completes
// on the main looper, and a show reports displayed and started, then (posted) rewarded and hidden,
// after which the ad is no longer ready.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private MaxAd ad;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd instance = instances.get(adUnitId);
        if (instance == null) {
            instance = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, instance);
        }
        return instance;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ad = new MaxAd();
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        if (ad == null) {
            if (listener != null) listener.onAdDisplayFailed(null, new MaxError("The ad is not ready."));
            return;
        }
        MaxAd shown = ad;
        ad = null;
        if (listener != null) {
            listener.onAdDisplayed(shown);
            listener.onRewardedVideoStarted(shown);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            listener.onUserRewarded(shown, new MaxReward());
            listener.onAdHidden(shown);
        });
    }
}
