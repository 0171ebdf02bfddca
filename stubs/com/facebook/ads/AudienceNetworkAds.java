// Stand-in for the Facebook Audience Network SDK: initialization does nothing; no network is contacted.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
