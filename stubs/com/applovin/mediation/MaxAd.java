// Stand-in for the AppLovin MAX SDK: the blank ad handed to listener callbacks.
package com.applovin.mediation;

public class MaxAd {
    public String getNetworkName() {
        return "AppLovin";
    }
}
