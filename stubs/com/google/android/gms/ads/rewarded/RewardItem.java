// Stand-in for the Google Mobile Ads SDK: the (empty) reward handed to the user-earned-reward listener.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
