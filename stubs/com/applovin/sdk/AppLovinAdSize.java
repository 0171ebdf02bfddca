// Stand-in for the AppLovin SDK: banner size constants.
package com.applovin.sdk;

public class AppLovinAdSize {
    public static final AppLovinAdSize MREC = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
