// Stand-in for the AppLovin SDK: the (empty) configuration passed when initialization completes.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
