// Stand-in for the AppLovin MAX SDK: a blank interstitial; a load completes on the main looper, and a
// show reports displayed, then (posted) hidden, after which the ad is no longer ready.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;
    private MaxAd ad;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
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
        if (listener != null) listener.onAdDisplayed(shown);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdHidden(shown);
        });
    }
}
