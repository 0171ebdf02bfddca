package app.ads;

import android.app.Activity;

/**
 * Loads the ad configuration stored in prefs into AdManager for the main screen.
 */
public class AdLoader {
    private final Activity activity;

    public AdLoader(Activity activity) {
        this.activity = activity;
    }

    public void load() {
        AdManager adManager = AdManager.getInstance();
        adManager.loadAdConfig(true);
        adManager.initAdSdks(activity, AdManager.providerEnabled[0], AdManager.providerEnabled[1], false, false);
        adManager.initAds(true, activity);
    }
}
