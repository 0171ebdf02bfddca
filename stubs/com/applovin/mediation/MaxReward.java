// Stand-in for the AppLovin MAX SDK: the (empty) reward handed to onUserRewarded.
package com.applovin.mediation;

public class MaxReward {
}
