package app.ads;

/**
 * Ad placements, indexed by AdManager's adType.
 */
public enum AdPlacement {
    INTERSTITIAL, CONNECTED, DISCONNECTED, LOADING, TRANSITION, FREE_TIME, REWARDED
}
