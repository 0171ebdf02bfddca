/*
 * Loads, caches and shows banner, interstitial and rewarded ads from Google Mobile Ads, Meta
 * Audience Network and AppLovin MAX. It reads its setup from the app's shared preferences: per
 * placement, a slash-separated list of provider names, filtered by the current protocol. initAds
 * parses that setup, stores ad unit ids, copies the fall-through lists into arrays and preloads
 * each enabled network. Shows try a primary provider first and then step through the placement's
 * array. Dismiss callbacks use the pending provider fields and earned flags to grant a
 * server-change reward or free time. Every network request waits out a cooldown measured from
 * timestamps kept in preferences, and show counts and provider histories are persisted there too.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.zalvedor.activities.MainActivity;
import com.zalvedor.core.ICSOpenVPNApplication;
import com.vungle.warren.Vungle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.profile.ProfileListFragment;

/**
 * Implements the Facebook interstitial listener so that this instance, registered as
 * facebookAdListener in initAdSdks, receives load, error and dismiss callbacks for every Facebook
 * interstitial created by createFacebookInterstitial.
 */
public class AdManager implements InterstitialAdListener {

    /**
     * Banner provider names chosen by loadAdConfig. The first matching entry of banner_ad_list
     * becomes the primary and the second the secondary. startBannerAds hands both to setupBanners,
     * and the secondary is used only after a Facebook banner error.
     */
    public static String primaryBannerUnit="";
    public static String secondaryBannerUnit="";

    /**
     * Each primary field holds the first provider name matched for its placement by
     * parseAdUnitList, and the list of the same placement collects the later matches in list
     * order. The primary is what gets scheduled or shown first; the list, copied into an array by
     * initAds, is the fall-through order.
     */
    public static String primaryInterstitialUnit="", primaryLoadingUnit="", primaryConnectedUnit="",
        primaryDisconnectedUnit="", primaryRewardedUnit="", primaryTransitionUnit="", primaryFreeTimeUnit="";
    public static List<String> interstitialUnitList = new ArrayList<String>();
    public static List<String> loadingUnitList = new ArrayList<String>();
    public static List<String> connectedUnitList = new ArrayList<String>(),
        disconnectedUnitList = new ArrayList<String>();
    /**
     * Holds the rewarded fall-through names without the primary; initProviders passes them to
     * configureRewardedProviders as rewardedProviders.
     */
    public static List<String> rewardedUnitList=new ArrayList<String>();
    public static List<String> transitionUnitList=new ArrayList<String>(), freeTimeUnitList=new ArrayList<String>();
    public static String pendingConnectedUnit="", pendingDisconnectedUnit="", pendingInterstitialUnit="",
        pendingLoadingUnit="", pendingTransitionUnit="";
    /**
     * pendingRewardedProvider marks an interstitial shown in place of a rewarded ad (googleI,
     * facebookI, applovinI). pendingInterstitialProvider marks a free-time interstitial (type 5).
     * The matching network's dismiss callback reads and clears them to grant the reward or the
     * free time. Both are instance fields, so only callbacks created by the same instance see
     * them.
     */
    String pendingRewardedProvider="", pendingInterstitialProvider="", pendingBannerProvider="",
        pendingTransitionProvider="", pendingLoadingProvider="";
    boolean bannerVisible=false;

    private static boolean interstitialLoopStarted=false;
    /**
     * Rotation positions per placement type code: 0 interstitial, 1 connected, 2 disconnected, 3
     * loading, 4 transition, 5 free time. showInterstitial moves each through 0..length of its
     * array and wraps. resetIndex sets it back to 0 after a successful show, and
     * setInterstitialUnits zeroes all of them.
     */
    private static int interstitialIndex=0, loadingIndex=0, transitionIndex=0, freeTimeIndex=0,
        connectedIndex=0, disconnectedIndex=0;

    /**
     * Fall-through arrays set by setInterstitialUnits. They are null until then, and
     * showInterstitial and showNextInterstitial read their length, so setInterstitialUnits (called
     * by initAds) must run before any interstitial show.
     */
    private static String[] interstitialAdUnits, loadingAdUnits, transitionAdUnits, freeTimeAdUnits,
        connectedAdUnits, disconnectedAdUnits;

    /**
     * One main-thread handler is shared by scheduleInterstitial and the Facebook expiry loop.
     * Reassigning it in initAdSdks or loadFacebookInterstitial does not cancel runnables already
     * posted through an earlier instance. refreshIntervalMs is the repeat delay of the type 0
     * loop.
     */
    private static Handler handler; private static long refreshIntervalMs=0;

    /**
     * loadAdConfig overwrites this from interstitial_Ad_Time. showStartupInterstitial uses it as
     * both the first delay and the repeat interval of the type 0 loop.
     */
    public static int interstitialIntervalMs=480000;
    private static boolean debugLogEnabled=false;
    /**
     * Set by configureProviders once the interstitial preloads have been requested.
     */
    public static boolean initialized=false;



    private static String bannerProvider, bannerFallbackProvider;
    private static String googleBannerId, facebookBannerId, ironsourceBannerId, applovinBannerId;
    private static AdSize googleBannerSize;
    private static com.facebook.ads.AdSize facebookBannerSize;
    private static AppLovinAdSize applovinBannerSize;
    private static AdView googleBannerView;
    private static com.facebook.ads.AdView facebookBannerView;
    private static LinearLayout bannerContainer;

    /**
     * loadAdConfig only ever sets these to true, when any ad list mentions the network name.
     * initProviders reorders them into the parameter order of configureProviders.
     */
    public static Boolean[] providerEnabled={false,false,false,false,false,false}; // google, facebook, ironsource, applovin, chartboost, unity
    private Boolean googleInterstitialFlag, facebookInterstitialFlag, ironsourceFlag,
        applovinFlag, chartboostFlag, unityFlag;
    /**
     * Makes initProviders a once-per-process step, even if initAds runs again.
     */
    static boolean providersInitialized =false;

    private static MaxInterstitialAd applovinInterstitialAd;
    private static String googleInterstitialId, facebookInterstitialId,
        ironsourceInterstitialId, applovinInterstitialId;

    private static String rewardedProvider;
    private static String[] rewardedProviders;
    public static RewardedAd rewardedAd;
    public static RewardedInterstitialAd rewardedInterstitialAd;
    private int applovinAttempts = 0;

    private static MaxRewardedAd applovinRewardedAd;
    private static String googleRewardedId, applovinRewardedId;

    private static com.facebook.ads.InterstitialAd facebookInterstitialAd;
    static boolean googleInterstitialEnabled=false, facebookLoopStarted=false;
    private static com.facebook.ads.InterstitialAd.InterstitialLoadAdConfig facebookLoadConfig;
    private static InterstitialAd interstitialAd;
    private static boolean rewardedEnabled=false;
    /**
     * Placement type of the last showRewardedAd call. Reward callbacks grant free time (result 3)
     * when it is 6 and the server-change reward (result 0) otherwise.
     */
    int currentAdType=0;
    private static InterstitialAdListener facebookAdListener;
    private Boolean googleRewardedFlag=false;
    /**
     * Each loading flag is set when a request is scheduled and cleared by that network's load or
     * fail callback; callers check it so a second request is not queued. The three earned flags
     * are cleared when an ad starts showing, set by the reward callback and read at dismissal.
     */
    boolean googleRewardedLoading, googleRewardInterstitialLoading, applovinRewardedLoading,
        googleInterstitialLoading, applovinInterstitialLoading, facebookInterstitialLoading,
        rewardEarned, applovinRewardEarned, interstitialRewardEarned;
    /**
     * Position within rewardedProviders. showRewardedAd advances it on each attempt, wraps it past
     * the end and resets it to 0 after any successful show.
     */
    private static int rewardedProviderIndex=0;
    private final String logTag = "AdModule";
    /**
     * Once true, loadAdConfig no longer parses the unit lists, so the primaries and lists are
     * filled at most once per process.
     */
    public static boolean configLoaded=false;
    private static boolean adsAllowed=true, intervalsLoaded=true;


    /**
     * Creates the shared instance on the first call, with no locking. The constructor is public,
     * so a separately built instance shares all static state but has its own pending, loading and
     * earned fields.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Returns date2 minus date1 in milliseconds. convert is asked to go from timeUnit to the same
     * unit, so the value passes through unchanged, and every caller here passes MILLISECONDS.
     * Example: 10:00:00 to 10:05:00 gives 300000. The result is negative when date1 is later.
     */
    public static long elapsedTime(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies,timeUnit);
    }

    private static AdManager instance;
    public AdManager() {
    }

    /**
     * Only adType picks the index; provider is not read. Type 6 and unknown types change nothing.
     */
    private void resetIndex(int adType, String provider) {
        if(adType==0) {
            interstitialIndex=0;
        }
        else if(adType==3) {
            loadingIndex=0;
        }
        else if(adType==4) {
            transitionIndex=0;
        }
        else if(adType==5) {
            freeTimeIndex=0;
        }
        else if(adType==1) {
            connectedIndex=0;
        }
        else if(adType==2) {
            disconnectedIndex=0;
        }
    }

    /**
     * Fills the primary field and list of one placement, chosen by adType (6 is rewarded). Entry i
     * of adUnitList is taken when found is true, or when any comma-separated protocol key at
     * position i, prefixed with P, equals the stored currentProto. Example: protocols 1,2/3 with
     * names google/facebook and currentProto P3 makes facebook the primary; with found true,
     * google is the primary and facebook goes to the list.
     */
    private void parseAdUnitList(boolean found, String[] adProtoList, String[] adUnitList, int adType) {
        String rkey,protoList; int sz,j;
        String[] arr;
        try {
            for (int i = 0; i < adProtoList.length; i++) {
                protoList = adProtoList[i];
                arr=protoList.split(",");
                sz = arr.length;
                for (j = 0; j < sz; j++) {
                    rkey = arr[j];
                    // Empty preferences split into a single empty string. With found true, that
                    // empty name is assigned to the still-empty primary, which stays empty.
                    if (found || ("P" + rkey).equals(ICSOpenVPNApplication.preferences.getString("currentProto", ""))) {
                        switch (adType) {
                            case 0:
                                if (primaryInterstitialUnit.equals(""))
                                    primaryInterstitialUnit = adUnitList[i];
                                else interstitialUnitList.add(adUnitList[i]);
                                break;
                            case 3:
                                if (primaryLoadingUnit.equals(""))
                                    primaryLoadingUnit = adUnitList[i];
                                else loadingUnitList.add(adUnitList[i]);
                                break;
                            case 5:
                                if (primaryFreeTimeUnit.equals(""))
                                    primaryFreeTimeUnit = adUnitList[i];
                                else freeTimeUnitList.add(adUnitList[i]);
                                break;
                            case 1:
                                if (primaryConnectedUnit.equals(""))
                                    primaryConnectedUnit = adUnitList[i];
                                else connectedUnitList.add(adUnitList[i]);
                                break;
                            case 2:
                                if (primaryDisconnectedUnit.equals(""))
                                    primaryDisconnectedUnit = adUnitList[i];
                                else disconnectedUnitList.add(adUnitList[i]);
                                break;
                            case 4:
                                if (primaryTransitionUnit.equals(""))
                                    primaryTransitionUnit = adUnitList[i];
                                else transitionUnitList.add(adUnitList[i]);
                                break;
                            case 6:
                                if (primaryRewardedUnit.equals(""))
                                    primaryRewardedUnit = adUnitList[i];
                                else rewardedUnitList.add(adUnitList[i]);
                                break;
                        }
                        // Leaves the protocol loop after the first match, so an entry listed under
                        // several protocols is added once.
                        break;
                    }
                }
            }
        }
        catch(Exception exc) {Log.e(logTag,"SetAd: "+exc.getMessage()); }
    }

    /**
     * Tries provider for placement adType. If that network has no ready ad, it requests a new one
     * and falls through to the next name of the placement's array via showNextInterstitial, which
     * calls back into this method. Names other than google, facebook and applovin do nothing and
     * end the chain silently.
     */
    private void showInterstitial(Activity activity, String provider, int adType) {
        int currentIndex=0;
        String provd;
        // Example with a two-name array and index 0: the primary call uses position 0 and sets
        // index 1. On failure, array[0] is tried and sets index 2. Then array[1] is tried, which
        // sets index 3 and wraps it to 0. Position 2 then ends the chain.
        if(adType==0) {
            currentIndex=interstitialIndex;
            if(interstitialIndex<=interstitialAdUnits.length)
                interstitialIndex++;
            else
                currentIndex=0;
            if(interstitialIndex>interstitialAdUnits.length)
                interstitialIndex=0;
        }
        else if(adType==3) {
            currentIndex=loadingIndex;
            if(loadingIndex<=loadingAdUnits.length)
                loadingIndex++;
            else
                currentIndex=0;
            if(loadingIndex>loadingAdUnits.length)
                loadingIndex=0;
        }
        else if(adType==4) {
            currentIndex=transitionIndex;
            if(transitionIndex<=transitionAdUnits.length)
                transitionIndex++;
            else
                currentIndex=0;
            if(transitionIndex>transitionAdUnits.length)
                transitionIndex=0;
        }
        else if(adType==5) {
            currentIndex=freeTimeIndex;
            if(freeTimeIndex<=freeTimeAdUnits.length)
                freeTimeIndex++;
            else
                currentIndex=0;
            if(freeTimeIndex>freeTimeAdUnits.length)
                freeTimeIndex=0;
        }
        else if(adType==1) {
            currentIndex=connectedIndex;
            if(connectedIndex<=connectedAdUnits.length)
                connectedIndex++;
            else
                currentIndex=0;
            if(connectedIndex>connectedAdUnits.length)
                connectedIndex=0;
        }
        else if(adType==2) {
            currentIndex=disconnectedIndex;
            if(disconnectedIndex<=disconnectedAdUnits.length)
                disconnectedIndex++;
            else
                currentIndex=0;
            if(disconnectedIndex>disconnectedAdUnits.length)
                disconnectedIndex=0;
        }
        if(debugLogEnabled)
            Log.d(logTag,"Request to Show Interstitial Ad, Type  "+ AdPlacement.values()[adType]+": "+provider);

        if(provider.equals("google")) {
            // A failed show triggers a load that waits out the Google cooldown; it is not retried
            // within this chain.
            if(!showGoogleInterstitial(activity)) {
                if(debugLogEnabled)
                    Log.d(logTag,"Failed to Show Interstitial Ad, Type  "+ AdPlacement.values()[adType]+": "+provider);
                if(!googleInterstitialLoading) loadGoogleInterstitial(); // request ad
                showNextInterstitial(activity, adType, currentIndex);
            }
            else {
                // For free-time shows the pending marker lets the Google dismiss callback grant
                // free time through showInterstitialFallbackMessage(0).
                if(adType==5) pendingInterstitialProvider=provider;
                recordInterstitialShown(adType, provider);
                resetIndex(adType, provider);
            }
        }
        else if(provider.equals("facebook")) {
            if(!showFacebookInterstitial()) {
                if(debugLogEnabled)
                    Log.d(logTag,"Failed to Show Interstitial Ad, Type  "+AdPlacement.values()[adType]+": "+provider);
                if(!facebookInterstitialLoading) loadFacebookInterstitial(); // request ad
                showNextInterstitial(activity, adType, currentIndex);
            }
            else {
                if(adType==5) pendingInterstitialProvider=provider;
                recordInterstitialShown(adType, provider);
                resetIndex(adType, provider);
            }
        }
        else if(provider.equals("applovin")) {
            if(!showApplovinInterstitial()) {
                if(debugLogEnabled)
                    Log.d(logTag,"Failed to Show Interstitial Ad, Type  "+ AdPlacement.values()[adType]+": "+provider);
                if(!applovinInterstitialLoading) loadApplovinInterstitial(activity); // request ad
                showNextInterstitial(activity, adType, currentIndex);
            }
            else {
                if(adType==5) { pendingInterstitialProvider=provider; } // this is used in onInterstitialDismissed event to display free time message
                provd=provider;
                // The recorded name gains a colon and the mediated network name captured when the
                // ad loaded, so the history tells which network filled the AppLovin request.
                if(applovinInterstitialNetwork.length()>0) provd+=":"+applovinInterstitialNetwork;
                // A type 0 show counts only while MainActivity.foreground is true. Otherwise it is
                // logged as a failure, yet the index is still reset below.
                if(adType==0) {
                    if(MainActivity.foreground)
                        recordInterstitialShown(adType, provd);
                    else if(debugLogEnabled)
                        Log.d(logTag,"Failed To Display Interstitial Ad, Type  "+ AdPlacement.values()[adType]+": "+provd);
                }
                else
                    recordInterstitialShown(adType, provd);
                resetIndex(adType, provd);
            }
        }
    }

    /**
     * Show ad only if previously loaded
     * @return boolean - success, error
     */
    private boolean showApplovinRewardedAd() {
        // isReady is false while a load is pending or after the cached ad was shown. The reward
        // outcome arrives later in onAdHidden, which loadApplovinRewarded registers.
        boolean result=false;
        if(applovinRewardedAd!=null && applovinRewardedAd.isReady()) {
            result=true;
            applovinRewardedAd.showAd();
        }
        return result;
    }

    /**
     * Google rewarded ad
     */
    private boolean showGoogleRewardedAd(Activity activity) {
        // A null rewardedAd means none is loaded yet, or the last one was dismissed or failed to
        // show. showRewardedAd then requests a new one and falls through.
        if (rewardedAd == null) {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
            return false;
        }
        else {
            // Callbacks are attached at show time, so each shown ad gets fresh ones that share the
            // rewardEarned flag.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Code to be invoked when the ad showed full screen content.
                    rewardEarned = false;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Code to be invoked when the ad dismissed full screen content.
                    rewardedAd = null;
                    if (!googleRewardedLoading) loadGoogleRewarded(); // load new instance
                    // rewardEarned is true only if onUserEarnedReward fired before dismissal. A
                    // skipped video gives result 2, a type 6 placement gives 3 and any other
                    // placement gives 0.
                    if (!rewardEarned) handleRewardResult(2);
                    else if(currentAdType==6) handleRewardResult(3);
                    else handleRewardResult(0);
                }

                // A failed show drops the ad without reloading or reporting a result; the next
                // showRewardedAd call for google requests a new one.
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Code to be invoked when the ad failed to show full screen content.
                    rewardedAd = null;
                }
            });

            rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    rewardEarned = true;
                }
            });
            return true;
        }
    }

    /**
     * Show AppLovin Interstitial if ready
     * @return boolean
     */
    private boolean showApplovinInterstitial() {
        boolean result=false;
        if(applovinInterstitialAd!=null && applovinInterstitialAd.isReady()) {
            result=true;
            applovinInterstitialAd.showAd();
        }
        return result;
    }

    /**
     * Mediated network names of the last loaded AppLovin ads. They are cleared when a request is
     * sent or fails and are appended to the provider names recorded after a show.
     */
    private String applovinRewardedNetwork="", applovinInterstitialNetwork="";

    /**
     * Creates the MAX interstitial and its listener only once, when an id is set and no instance
     * exists. It then schedules loadAd after the remaining cooldown, which is taken from
     * otherAd_interval and applovinInterstitialAdRequestTime. The listener turns dismissals into
     * rewards or free time and reloads.
     */
    private void loadApplovinInterstitial(Activity activity) {
        long elapsed;
        elapsed=remainingCooldown("applovinInterstitialAdRequestTime", "otherAd_interval"); // AppLovin
        applovinInterstitialLoading = true;
        if(!applovinInterstitialId.equals("") && applovinInterstitialAd==null) {
            applovinInterstitialAd = new MaxInterstitialAd(applovinInterstitialId, activity);
            applovinInterstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    applovinInterstitialLoading = false;
                    applovinInterstitialNetwork = ad.getNetworkName();
                    applovinAttempts = 0;
                    if (debugLogEnabled)
                        Log.d(logTag, "InterstitialAd AppLovin: Loaded");
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    applovinInterstitialLoading = false; applovinInterstitialNetwork="";
                    if (debugLogEnabled)
                        Log.d(logTag, "InterstitialAd AppLovin: Failed " + error.getMessage());
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {

                }

                @Override
                public void onAdClicked(MaxAd ad) {

                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    // Dismissal resolves whichever pending marker the show path set: applovinI
                    // from showRewardedAd grants the reward, applovin from a free-time
                    // showInterstitial grants free time.
                    if (pendingRewardedProvider.equals("applovinI")) {
                        pendingRewardedProvider = "";
                        if(currentAdType==6)
                            handleRewardResult(3);
                        else
                            handleRewardResult(0);
                    } else if(pendingInterstitialProvider.equals("applovin")) {
                        pendingInterstitialProvider="";
                        showInterstitialFallbackMessage(0);
                    }
                    // The recursive call reuses the existing instance and listener, since
                    // applovinInterstitialAd is no longer null, and still waits out the remaining
                    // cooldown.
                    loadApplovinInterstitial(activity); // load new instance
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    // A failed display also asks for a new ad so a later show can succeed.
                    loadApplovinInterstitial(activity); // load new instance
                }
            });
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                // The request time is stamped even when the id is empty, so the cooldown restarts
                // either way.
                if (!applovinInterstitialId.equals("")) {
                    applovinInterstitialNetwork="";
                    applovinInterstitialAd.loadAd();
                    if (debugLogEnabled)
                        Log.d(logTag, "InterstitialAd AppLovin: Sent Request");
                }
                ICSOpenVPNApplication.editor.putString("applovinInterstitialAdRequestTime",formatNow());
                ICSOpenVPNApplication.editor.commit();
            }
        }, elapsed);
    }

    /**
     * Unlike the interstitial, getInstance and setListener run inside the delayed task on each
     * call, so every reload sets a fresh listener on the instance MAX returns for that id. The
     * wait comes from other_rewarded_ad_request_time measured against
     * applovinRewardedAdRequestTime.
     */
    private void loadApplovinRewarded(Activity activity) {
        long elapsed;
        elapsed=remainingCooldown("applovinRewardedAdRequestTime", "other_rewarded_ad_request_time"); // AppLovin
        applovinRewardedLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                if (!applovinRewardedId.equals("")) {
                    applovinRewardedAd = MaxRewardedAd.getInstance(applovinRewardedId, activity);
                    applovinRewardedNetwork="";
                    applovinRewardedAd.setListener(new MaxRewardedAdListener() {
                        @Override
                        public void onAdHidden(MaxAd ad) {
                            // Reloads at once, without the cooldown, then resolves the outcome
                            // from applovinRewardEarned: 2 if not earned, 3 for type 6, otherwise
                            // 0.
                            applovinRewardedAd.loadAd(); // load new instance
                            if (!applovinRewardEarned) handleRewardResult(2);
                            else if(currentAdType==6) handleRewardResult(3);
                            else handleRewardResult(0);
                        }

                        @Override
                        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                            // A failed display reloads immediately but reports no result to the
                            // user.
                            applovinRewardedAd.loadAd(); // load new instance
                        }

                        @Override
                        public void onAdDisplayed(MaxAd ad) {

                        }

                        @Override
                        public void onAdClicked(MaxAd ad) {

                        }

                        @Override
                        public void onAdLoadFailed(String adUnitId, MaxError error) {
                            applovinRewardedLoading = false;
                            applovinRewardedNetwork="";
                            if (debugLogEnabled)
                                Log.d(logTag, "RewardedAd AppLovin: Failed " + error.getMessage());
                        }

                        @Override
                        public void onAdLoaded(MaxAd ad) {
                            if (debugLogEnabled)
                                Log.d(logTag, "RewardedAd AppLovin: Loaded");
                            applovinRewardedNetwork = ad.getNetworkName();
                            applovinRewardedLoading = false;
                        }

                        @Override
                        public void onRewardedVideoStarted(MaxAd ad) {
                            // Cleared at video start so an earlier reward cannot carry over into
                            // this view's outcome.
                            applovinRewardEarned = false;
                        }

                        @Override
                        public void onRewardedVideoCompleted(MaxAd ad) {

                        }

                        @Override
                        public void onUserRewarded(MaxAd ad, MaxReward reward) {
                            applovinRewardEarned = true;
                        }
                    }); // end of setListener
                    applovinRewardedAd.loadAd();
                    if (debugLogEnabled)
                        Log.d(logTag, "RewardedAd AppLovin: Sent Request");
                }
                // Stamped on every run, even with an empty id, which restarts the cooldown.
                ICSOpenVPNApplication.editor.putString("applovinRewardedAdRequestTime",formatNow());
                ICSOpenVPNApplication.editor.commit();
            }
        }, elapsed);
    }

    /**
     * For Google the request is held back until bannerIntervalMs has passed since the last
     * banner request, which is stored in bannerTime. Example: bannerIntervalMs 720000 and a
     * request 300000 ms ago gives a 420000 ms delay. A request 800000 ms ago, or none stored, gives 0. If parsing
     * fails, the full bannerIntervalMs is used. The Facebook banner is requested at once.
     */
    private void loadBannerAd(Activity activity, String provider) {
        if(provider.equals("google")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            Date now, lastRequest;
            try {
                now = dateFormat.parse(formatNow());
                lastRequest = dateFormat.parse(ICSOpenVPNApplication.preferences.getString("bannerTime", "01/01/2000 00:00:00"));
                MainActivity.bannerDelayMs = elapsedTime(lastRequest, now, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                MainActivity.bannerDelayMs = 0;
            }
            if(MainActivity.bannerDelayMs>=MainActivity.bannerIntervalMs)
                MainActivity.bannerDelayMs =0;
            else
                MainActivity.bannerDelayMs=MainActivity.bannerIntervalMs-MainActivity.bannerDelayMs;
            // new Handler() binds to the calling thread's looper, so loadBannerAd must run on a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    createGoogleBanner(activity);
                    requestGoogleBanner();
                }
            }, MainActivity.bannerDelayMs);
        }
        else if(provider.equals("facebook")) {
            // Facebook banners have no cooldown and are requested at once.
            createFacebookBanner(activity);
            requestFacebookBanner(activity);
        }
    }

    /**
     * Destroys any previous Facebook view first. destroyBanner also hides the container, which
     * stays hidden until onAdLoaded makes it visible.
     */
    private void createFacebookBanner(Activity activity) {
        destroyBanner("facebook");
        facebookBannerView = new com.facebook.ads.AdView(activity, facebookBannerId, facebookBannerSize);
        bannerContainer.addView(facebookBannerView);
    }

    /**
     * Same pattern as the Facebook banner: the previous Google view is destroyed and the container
     * hidden until onAdLoaded.
     */
    private void createGoogleBanner(Activity activity){
        destroyBanner("google");
        googleBannerView = new AdView(activity);
        googleBannerView.setAdSize(googleBannerSize);
        googleBannerView.setAdUnitId(googleBannerId);
        bannerContainer.addView(googleBannerView);
    }

    /**
     * The container is hidden even when there was no view to destroy, and for any provider name;
     * only the loaded callbacks make it visible again.
     */
    private void destroyBanner(String provider) {
        if(provider.equals("google") && googleBannerView!=null) {
            googleBannerView.destroy();
            googleBannerView.setVisibility(View.GONE);
            googleBannerView = null;
            if(debugLogEnabled) Log.d(logTag,"DestroyGoogleBannerAd");
        }
        else if(provider.equals("facebook")) {
            if(facebookBannerView!=null) {
                facebookBannerView.destroy();
                facebookBannerView.setVisibility(View.GONE);
                facebookBannerView=null;
                if(debugLogEnabled) Log.d(logTag,"DestroyFBBannerAd");
            }
        }
        bannerContainer.setVisibility(View.GONE);
    }

    /**
     * Requires createFacebookBanner to have built facebookBannerView first, because the load
     * config is built from that view.
     */
    private void requestFacebookBanner(Activity activity) {
        AdListener listener = new AdListener() {

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // Ad error callback
                if (!bannerFallbackProvider.equals("facebook") && !bannerFallbackProvider.equals("")) {
                    destroyBanner("facebook");
                    loadBannerAd(activity, bannerFallbackProvider);
                }
                if(debugLogEnabled)
                    Log.d(logTag,"BannerAdLoadAndShow Facebook: Failed "+adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
                bannerContainer.setVisibility(View.VISIBLE);
                facebookBannerView.setVisibility(View.VISIBLE);
                if(debugLogEnabled)
                    Log.d(logTag,"BannerAdLoadAndShow Facebook: Loaded");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };
        com.facebook.ads.AdView.AdViewLoadConfig loadAdConfig = facebookBannerView.buildLoadAdConfig().withAdListener(listener).build();
        facebookBannerView.loadAd(loadAdConfig);
        if(debugLogEnabled)
            Log.d(logTag,"BannerAdLoadAndShow Facebook: Sent Request");
    }

    private void loadFacebookInterstitial() {
        long elapsed=0;
        // prevent frequent loading
        elapsed=remainingCooldown("facebookInterstitialAdRequestTime", "otherAd_interval"); // Facebook
        facebookInterstitialLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                if (!facebookInterstitialId.equals("")) {
                    if (facebookInterstitialAd == null) createFacebookInterstitial();
                    facebookInterstitialAd.loadAd(facebookLoadConfig);
                    if (debugLogEnabled)
                        Log.d(logTag, "InterstitialAd Facebook: Sent Request");
                }
                ICSOpenVPNApplication.editor.putString("facebookInterstitialAdRequestTime", formatNow());
                ICSOpenVPNApplication.editor.commit();
            }
        }, elapsed);

        // periodically check whether the cached ad was invalidated and reload it
        if (!facebookLoopStarted) { // invalidate loop is not active yet
            facebookLoopStarted = true;
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (facebookInterstitialAd != null) {
                        if (debugLogEnabled) Log.d(logTag, "Check Invalidate Ad : Facebook");
                        if (facebookInterstitialAd.isAdInvalidated()) { // if ad is expired
                            facebookInterstitialAd = null;
                            loadFacebookInterstitial();
                        }
                    }
                    handler.postDelayed(this, 600000);
                }
            }, 600000);
        }
    }

    /**
     * Show ad only if previously loaded
     * @return boolean - success, error
     */
    private boolean showFacebookInterstitial() {
        boolean result=false;
        if(facebookInterstitialAd!=null && facebookInterstitialAd.isAdLoaded() &&
            !facebookInterstitialAd.isAdInvalidated()) {
            // Show the ad
            result=true;
            facebookInterstitialAd.show();
        }
        return result;
    }

    private void createFacebookInterstitial() {
        facebookInterstitialAd = new com.facebook.ads.InterstitialAd(ICSOpenVPNApplication.getAppContext(), facebookInterstitialId);
        facebookLoadConfig = facebookInterstitialAd
                .buildLoadAdConfig()
                .withAdListener(facebookAdListener)
                .build();
    }

    /**
     * Requires createGoogleBanner first. bannerTime is stamped when the request is sent, not when
     * it loads, so the next loadBannerAd delay counts from here.
     */
    private void requestGoogleBanner() {
        googleBannerView.setAdListener(
                new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        bannerContainer.setVisibility(View.VISIBLE);
                        googleBannerView.setVisibility(View.VISIBLE);
                        if(debugLogEnabled)
                            Log.d(logTag,"BannerAdLoadAndShow Google: Loaded");
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // Code to be executed when an ad request fails.
                        if(debugLogEnabled)
                            Log.d(logTag,"BannerAdLoadAndShow Google: Failed "+adError.getMessage());
                    }

                    @Override
                    public void onAdOpened() {
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                    }

                    @Override
                    public void onAdClicked() {
                        // Code to be executed when the user clicks on an ad.
                    }

                    @Override
                    public void onAdClosed() {
                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                    }
                });

        AdRequest adRequest = new AdRequest.Builder().build();
        googleBannerView.loadAd(adRequest);
        ICSOpenVPNApplication.editor.putString("bannerTime", formatNow());
        ICSOpenVPNApplication.editor.commit();
        if(debugLogEnabled)
            Log.d(logTag,"BannerAdLoadAndShow Google: Sent Request");
    }

    /**
     * Load a pre cached google interstitial
     */
    private void loadGoogleInterstitial() {
        // The cooldown uses googleAd_interval measured against interstitialAdTime, the key stamped
        // below once a request goes out.
        long elapsed=0;
        // prevent frequent loading
        elapsed=remainingCooldown("interstitialAdTime", "googleAd_interval"); // Google
        googleInterstitialLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                // The request and its time stamp happen only if an id is set and
                // configureProviders enabled Google interstitials.
                if (!googleInterstitialId.equals("") && googleInterstitialEnabled) {
                    InterstitialAd.load(ICSOpenVPNApplication.getAppContext(), googleInterstitialId, new AdRequest.Builder().build(),
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(InterstitialAd ad) {
                                    if (debugLogEnabled)
                                        Log.d(logTag, "InterstitialAd Google: Loaded");
                                    googleInterstitialLoading = false;
                                    interstitialAd = ad;
                                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // Cleared as soon as the ad shows, so
                                            // showGoogleInterstitial cannot show the same ad
                                            // twice; a fresh ad is requested on dismissal.
                                            interstitialAd = null;
                                        }

                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Dismissal resolves whichever pending marker the show
                                            // path set: googleI from showRewardedAd gives the
                                            // reward, google from a free-time showInterstitial
                                            // gives free time.
                                            if (pendingRewardedProvider.equals("googleI")) { // rewarded ad
                                                pendingRewardedProvider = "";
                                                if (currentAdType == 6)
                                                    handleRewardResult(3);
                                                else
                                                    handleRewardResult(0);
                                            } else if (pendingInterstitialProvider.equals("google")) {
                                                pendingInterstitialProvider = "";
                                                showInterstitialFallbackMessage(0);
                                            }
                                            if (!googleInterstitialLoading) loadGoogleInterstitial();
                                        }
                                    });
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    // The mInterstitialAd reference will be null until
                                    // an ad is loaded.
                                    googleInterstitialLoading = false;
                                    interstitialAd = null;
                                    if (debugLogEnabled)
                                        Log.d(logTag, "InterstitialAd Google: Failed " + loadAdError.getMessage());
                                }
                            });
                    ICSOpenVPNApplication.editor.putString("interstitialAdTime", formatNow());
                    ICSOpenVPNApplication.editor.commit();
                    if (debugLogEnabled)
                        Log.d(logTag, "InterstitialAd Google: Sent Request");

                }
            }
        }, elapsed);
    }

    /**
     * show cached google interstitial
     * @return boolean - success, error
     */
    private boolean showGoogleInterstitial(Activity activity) {
        // A non-null interstitialAd means loaded and not yet shown, because
        // onAdShowedFullScreenContent sets it to null.
        boolean result=false;
        if(interstitialAd!=null) {
            result=true;
            interstitialAd.show(activity);
        }
        return result;
    }

    /**
     * Google rewarded ad
     * Also caches the ad instance
     * Callbacks set when ad is displayed
     */
    private void loadGoogleRewarded() {
        long elapsed;
        elapsed=remainingCooldown("googleRewardAdRequestTime", "google_rewarded_ad_request_time"); // Google
        googleRewardedLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                // Skips the request while an ad is still cached. The time stamp is written only
                // when a request actually goes out.
                if (!googleRewardedId.equals("") && rewardedAd == null) { // ad is not cached
                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedAd.load(ICSOpenVPNApplication.getAppContext(), googleRewardedId,
                            adRequest, new RewardedAdLoadCallback() {
                                @Override
                                public void onAdLoaded(RewardedAd ad) {
                                    rewardedAd = ad;
                                    googleRewardedLoading = false;
                                    if (debugLogEnabled) Log.d(logTag, "RewardedAd Google: Loaded");
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    rewardedAd = null;
                                    googleRewardedLoading = false;
                                    if (debugLogEnabled)
                                        Log.d(logTag, "RewardedAd Google: Failed " + adError.getMessage());
                                }
                            });
                    if (debugLogEnabled) Log.d(logTag, "RewardedAd Google: Sent Request");
                    ICSOpenVPNApplication.editor.putString("googleRewardAdRequestTime", formatNow());
                    ICSOpenVPNApplication.editor.commit();
                }
            }
        }, elapsed);
    }

    /**
     * Runs once per instance through bannerStarted. MainActivity.bannerContainer must be set
     * before the first call, since every banner view is added to it.
     */
    public void startBannerAds(Activity activity) {
        if(!bannerStarted) {
            bannerStarted = true;
            setupBanners(activity, primaryBannerUnit, secondaryBannerUnit, MainActivity.bannerContainer);
        }
    }

    /**
     * Only the Google, Facebook and AppLovin interstitial flags trigger preloads; the other flags
     * are only stored. Each preload waits out its own cooldown.
     */
    public void configureProviders(Activity activity, Boolean googleInterstitialFlag, Boolean facebookInterstitialFlag,
                                   Boolean chartboostFlag, Boolean ironsourceFlag, Boolean applovinFlag, Boolean unityFlag) {
        this.googleInterstitialFlag=googleInterstitialFlag;
        this.facebookInterstitialFlag=facebookInterstitialFlag;
        this.chartboostFlag=chartboostFlag;
        this.ironsourceFlag=ironsourceFlag;
        this.applovinFlag=applovinFlag;
        this.unityFlag=unityFlag;
        if(facebookInterstitialFlag)
            loadFacebookInterstitial();
        initialized=true;
        if(googleInterstitialFlag) {
            googleInterstitialEnabled=true;
            if(!googleInterstitialLoading) loadGoogleInterstitial();
        }
        if(applovinFlag) loadApplovinInterstitial(activity);
    }

    private boolean bannerStarted=false, interstitialStarted=false;

    /**
     * Initialize rewarded providers and ad caching
     */
    public void configureRewardedProviders(Activity activity, String rewardedProvider, String[] rewardedProviders) {
        // A non-empty primary name enables rewarded ads; with an empty one, showRewardedAd reports
        // -1. The primary is preloaded first and then each fall-through name.
        this.rewardedProvider=rewardedProvider;
        this.rewardedProviders=rewardedProviders;
        if(!rewardedProvider.equals("")) rewardedEnabled=true;
        if(this.rewardedProvider.equals("google")) {
            if(!googleRewardedLoading) loadGoogleRewarded();
        }
        else if(this.rewardedProvider.equals("googleRI")) { // rewarded interstitial ad unit
            if(!googleRewardInterstitialLoading) loadGoogleRewardedInterstitial();
        }
        else if(this.rewardedProvider.equals("applovin"))
            loadApplovinRewarded(activity);
        // Google loads are skipped while one is pending, but AppLovin has no such check here, so
        // each mention of applovin schedules its own request.
        for(String prov:rewardedProviders) {
            if(prov.equals("google")) {
                if(!googleRewardedLoading) loadGoogleRewarded();
            }
            else if(prov.equals("googleRI")) {
                if(!googleRewardInterstitialLoading)
                    loadGoogleRewardedInterstitial();
            }
            else if(prov.equals("applovin"))
                loadApplovinRewarded(activity);
        }
    }

    /**
     * Runs once per process. providerEnabled is reordered from its index order into the parameter
     * order of configureProviders: chartboost is index 4, ironsource 2 and applovin 3.
     */
    public void initProviders(Activity activity) {
        if(!providersInitialized) {
            providersInitialized = true;
            configureProviders(activity, providerEnabled[0], providerEnabled[1], providerEnabled[4], providerEnabled[2],
                providerEnabled[3], providerEnabled[5]);
            // The primary rewarded name becomes rewardedProvider and the rest of rewardedUnitList
            // becomes the fall-through array.
            configureRewardedProviders(activity, primaryRewardedUnit, rewardedUnitList.toArray(new String[0]));
        }
    }

    /**
     * Second-resolution local time in the US-locale pattern that every parser here uses.
     * Timestamps stored in preferences must keep this pattern, or cooldown parsing falls into its
     * catch.
     */
    String formatNow() {
        SimpleDateFormat s1;
        s1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        return s1.format(Calendar.getInstance().getTime());
    }

    /**
     * Result codes: 0 grants the server-change reward, 3 passes 6 to MainActivity.addFreeTime, 1,
     * 2 and -1 show the matching toast, and any other value shows a generic one.
     */
    void handleRewardResult(int result) {
        if(result==0) {
            // enableChangeServer commits changeServer=true first, so on a regular server the
            // preference check below always passes and the connection is retried.
            if (ProfileListFragment.regularServer) enableChangeServer();
            ProfileListFragment.instance.retryCount++;
            if (ICSOpenVPNApplication.preferences.getBoolean("changeServer", false))
                ProfileListFragment.instance.retryConnect();
        }
        else if(result==1)
            Toast.makeText(MainActivity.currentActivity, "Reward ad is loading, please try again later", Toast.LENGTH_LONG).show();
        else if(result==2)
            Toast.makeText(MainActivity.currentActivity, "You need to watch full ad to get reward.", Toast.LENGTH_LONG).show();
        else if(result==-1)
            Toast.makeText(MainActivity.currentActivity, "Reward ad is not available right now, please try again later", Toast.LENGTH_LONG).show();
        else if(result==3)
            MainActivity.addFreeTime(6);
        else
            Toast.makeText(ICSOpenVPNApplication.getAppContext(), "Something went wrong, please try again later", Toast.LENGTH_LONG).show();
    }

    public void setBannerSizes(AdSize googleSize, com.facebook.ads.AdSize facebookSize, AppLovinAdSize applovinSize) {
        googleBannerSize=googleSize;
        facebookBannerSize=facebookSize;
        applovinBannerSize=applovinSize;
    }
    /**
     * Assigns static fields through this. The ids are read when banner views are created, so this
     * must run before startBannerAds.
     */
    public void setBannerIds(String googleBannerId,String facebookBannerId, String ironsourceBannerId, String applovinBannerId) {
        this.googleBannerId=googleBannerId;
        this.facebookBannerId=facebookBannerId;
        this.applovinBannerId=applovinBannerId;
        this.ironsourceBannerId=ironsourceBannerId;
    }

    /**
     * Each new set of arrays restarts every placement's rotation at position 0.
     */
    public void setInterstitialUnits(String[] interstitialUnits, String[] loadingUnits, String[] transitionUnits,
         String[] freeTimeUnits, String[] connectedUnits, String[] disconnectedUnits) {
        interstitialAdUnits=interstitialUnits; loadingAdUnits=loadingUnits; transitionAdUnits=transitionUnits;
        freeTimeAdUnits=freeTimeUnits; connectedAdUnits=connectedUnits; disconnectedAdUnits=disconnectedUnits;
        interstitialIndex=0; loadingIndex=0; connectedIndex=0; disconnectedIndex=0;
        freeTimeIndex=0; transitionIndex=0;
    }

    public void setInterstitialIds(String googleInterstitialId, String facebookInterstitialId, String ironsourceInterstitialId, String applovinInterstitialId) {
        this.googleInterstitialId=googleInterstitialId;
        this.facebookInterstitialId=facebookInterstitialId;
        this.ironsourceInterstitialId=ironsourceInterstitialId;
        this.applovinInterstitialId=applovinInterstitialId;
    }

    public void setRewardedIds(String googleId, String applovinId) {
        this.googleRewardedId=googleId; this.applovinRewardedId=applovinId;
    }

    /**
     * Type 0 is a repeating loop started only once. Later type 0 calls return at once, even with
     * another provider or delay, and the repeat interval is the first call's delay. It shows on the
     * main screen current at each run, so a recreated screen takes over. Other types fire a single
     * time after delay.
     */
    public void scheduleInterstitial(Activity activity, String provider, int adType, int delay) {
        if(adType==0) {
            if(interstitialLoopStarted) return;
            interstitialLoopStarted=true;
            refreshIntervalMs=delay;
        }
        if(handler==null)
            handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
        @Override
        public void run() {
            if(adType==0) {
                // Type 0 shows only while ProfileListFragment.regularServer is true, and always on
                // the current main activity; the run is still counted as a request below.
                if(ProfileListFragment.regularServer)
                    showInterstitial(MainActivity.currentActivity, provider, adType);
            }
            else
                showInterstitial(activity, provider, adType);
            // Counts each scheduled attempt, whether or not an ad was shown.
            incrementAdRequestCount(adType, false);
            if(adType==0)
                handler.postDelayed(this, refreshIntervalMs);
        }
      }, delay);
    }

    /**
     * currentIndex is the array position to try next. Once it reaches the array length the chain
     * ends, and only the free-time type reports the exhausted chain, with the -1 message.
     */
    void showNextInterstitial(Activity activity, int adType, int currentIndex) {
        if(adType==0 && currentIndex<interstitialAdUnits.length) {
            showInterstitial(activity, interstitialAdUnits[currentIndex], adType);
            return;
        }
        if(adType==3 && currentIndex<loadingAdUnits.length) {
            showInterstitial(activity, loadingAdUnits[currentIndex], adType);
            return;
        }
        if(adType==4 && currentIndex<transitionAdUnits.length) {
            showInterstitial(activity, transitionAdUnits[currentIndex], adType);
            return;
        }
        if(adType==5 && currentIndex<freeTimeAdUnits.length) {
            showInterstitial(activity, freeTimeAdUnits[currentIndex], adType);
            return;
        }
        if(adType==1 && currentIndex<connectedAdUnits.length) {
            showInterstitial(activity, connectedAdUnits[currentIndex], adType);
            return;
        }
        if(adType==2 && currentIndex<disconnectedAdUnits.length) {
            showInterstitial(activity, disconnectedAdUnits[currentIndex], adType);
            return;
        }
        if(adType==5) // only after free time interstitial ad fails
            showInterstitialFallbackMessage(-1);
    }

    /**
     * Google rewarded interstitial ad
     */
    boolean showGoogleRewardedInterstitial(Activity activity) {
        // Same pattern as showGoogleRewardedAd, but with its own cached instance and the
        // interstitialRewardEarned flag.
        if (rewardedInterstitialAd != null) {
            rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Code to be invoked when the ad is displayed full screen content.
                    Log.i(logTag, "onAdShowedFullScreenContent");
                    interstitialRewardEarned = false;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Code to be invoked when the ad is dismissed full screen content.
                    Log.i(logTag, "onAdDismissedFullScreenContent");
                    rewardedInterstitialAd = null;
                    if (!googleRewardInterstitialLoading) loadGoogleRewardedInterstitial(); // load new instance
                    if (!interstitialRewardEarned) handleRewardResult(2);
                    else if(currentAdType==6) handleRewardResult(3);
                    else handleRewardResult(0);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Code to be invoked when the ad failed to show full screen content.
                    Log.i(logTag, "onAdFailedToShowFullScreenContent");
                    rewardedInterstitialAd = null;
                }
            });

            rewardedInterstitialAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    interstitialRewardEarned = true;
                }
            });
            return true;
        }
        Log.d("TAG", "The rewarded ad wasn't ready yet.");
        return false;
    }

    public void showStartupInterstitial(Activity activity) {
        // MainActivity.adReady makes this one-shot. With no primary interstitial name nothing is
        // scheduled, yet the flag stays set.
        if(!MainActivity.adReady) {
            MainActivity.adReady = true;
            if(primaryInterstitialUnit.length()>0)
                scheduleInterstitial(activity, primaryInterstitialUnit, 0, interstitialIntervalMs);
        }
    }

    /**
     * Create and show rewarded ad from provider
     */
    public void showRewardedAd(Activity activity, String provider, int adType) {
        // Tries provider and, on failure, requests a new ad and recurses with the next name from
        // rewardedProviders. On success it records the show and resets the index;
        // interstitial-backed names also set pendingRewardedProvider so the dismiss callback
        // grants the reward.
        currentAdType=adType; int currentIndex;
        currentIndex=rewardedProviderIndex; // this ensures that index remains 0 if no position is updated below
        pendingRewardedProvider="";
        if(rewardedEnabled) {
            // Example with rewardedProviders [applovin] and index 0: the primary google call uses
            // position 0 and sets index 1. If google fails, applovin is tried with position 1, and
            // the index rises to 2, wraps to 0 and raises the loading message. If applovin also
            // fails, position 1 ends the chain.
            if(rewardedProviderIndex<=rewardedProviders.length)
                rewardedProviderIndex++;
            else
                currentIndex=0;
            if(rewardedProviderIndex>rewardedProviders.length) {
                this.rewardedProviderIndex = 0;
                // The loading message is raised when the index wraps, which happens on entering
                // the last fall-through provider, before that provider is tried. With an empty
                // array nothing is raised here; a failing primary instead reports 1 below.
                if(rewardedProviders.length!=0) handleRewardResult(1);
            }
            if(debugLogEnabled)
                Log.d(logTag,"Request to Show Rewarded Ad: "+provider);
            if(provider.equals("google")) {
                if(!showGoogleRewardedAd(activity)) {
                    if(debugLogEnabled)
                        Log.d(logTag,"Failed to Show Rewarded Ad: "+provider);
                    if(!googleRewardedLoading) loadGoogleRewarded(); // load new instance
                    // Each failure tries the next fall-through name; with no names configured, the
                    // user is told the ad is loading.
                    if(currentIndex<rewardedProviders.length) // try other providers
                        showRewardedAd(activity, rewardedProviders[currentIndex], adType);
                    else if(rewardedProviders.length==0) handleRewardResult(1);
                }
                else {
                    recordRewardedShown(provider);
                    rewardedProviderIndex=0;
                }
            }
            else if(provider.equals("applovin")) {
                if(!showApplovinRewardedAd()) { // if rewarded ad fails to load
                    if(debugLogEnabled)
                        Log.d(logTag,"Failed to Show Rewarded Ad: "+provider);
                    if(!applovinRewardedLoading) loadApplovinRewarded(activity); // load new instance
                    if(currentIndex<rewardedProviders.length) // try other providers
                        showRewardedAd(activity, rewardedProviders[currentIndex], adType);
                    else if(rewardedProviders.length==0) handleRewardResult(1);
                }
                else {
                    // The recorded name gains the mediated network of the loaded ad, the same form
                    // used for AppLovin interstitials.
                    provider=applovinRewardedNetwork.length()>0?provider+":"+applovinRewardedNetwork:provider;
                    recordRewardedShown(provider);
                    this.rewardedProviderIndex=0;
                }
            }
            else if(provider.equals("googleRI")) {
                if(!showGoogleRewardedInterstitial(activity)) {
                    if(debugLogEnabled)
                        Log.d(logTag,"Failed to Show Rewarded Ad: "+provider);
                    if(!googleRewardInterstitialLoading) loadGoogleRewardedInterstitial(); // load new instance
                    if(currentIndex<rewardedProviders.length) // try other providers
                        showRewardedAd(activity, rewardedProviders[currentIndex], adType);
                    else if(rewardedProviders.length==0) handleRewardResult(1);
                }
                else {
                    recordRewardedShown(provider);
                    rewardedProviderIndex=0;
                }
            }
            else if(provider.equals("googleI")) {
                if(!showGoogleInterstitial(activity)) {
                    if(debugLogEnabled)
                        Log.d(logTag,"Failed to Show Rewarded Ad: "+provider);
                    if(!googleInterstitialLoading) loadGoogleInterstitial(); // load new instance
                    if(currentIndex<rewardedProviders.length) // try other providers
                        showRewardedAd(activity, rewardedProviders[currentIndex], adType);
                    else if(rewardedProviders.length==0) handleRewardResult(1);
                }
                else {
                    // The reward is granted later, in the Google interstitial's
                    // onAdDismissedFullScreenContent, when it finds googleI here.
                    pendingRewardedProvider=provider;
                    recordRewardedShown(provider);
                    rewardedProviderIndex=0;
                }
            }
            else if(provider.equals("facebookI")) {
                if(!showFacebookInterstitial()) {
                    if(debugLogEnabled)
                        Log.d(logTag,"Failed to Show Rewarded Ad: "+provider);
                    if(!facebookInterstitialLoading) loadFacebookInterstitial(); // load new instance
                    if(currentIndex<rewardedProviders.length) // try other providers
                        showRewardedAd(activity, rewardedProviders[currentIndex], adType);
                    else if(rewardedProviders.length==0) handleRewardResult(1);
                }
                else {
                    // onInterstitialDismissed finds facebookI here and grants the reward.
                    pendingRewardedProvider=provider;
                    recordRewardedShown(provider);
                    rewardedProviderIndex=0;
                }
            }
            else if(provider.equals("applovinI")) {
                if(!showApplovinInterstitial()) {
                    if(debugLogEnabled)
                        Log.d(logTag,"Failed to Show Rewarded Ad: "+provider);
                    if(!applovinInterstitialLoading) loadApplovinInterstitial(activity); // load new instance
                    if(currentIndex<rewardedProviders.length) // try other providers
                        showRewardedAd(activity, rewardedProviders[currentIndex], adType);
                    else if(rewardedProviders.length==0) handleRewardResult(1);
                }
                else {
                    // keep the plain provider name so that onAdHidden recognizes it
                    pendingRewardedProvider=provider;
                    if(applovinInterstitialNetwork.length()>0) provider=provider+":"+applovinInterstitialNetwork;
                    recordRewardedShown(provider);
                    rewardedProviderIndex=0;
                }
            }
        }
        else
            handleRewardResult(-1);
    }

    /**
     * Counts requests, not shows. Rewarded calls count only type 6. Interstitial calls count types
     * 0, 1, 2, 3 and 5; type 4 and other types are not counted. Each count is read, incremented
     * and committed in one step.
     */
    public void incrementAdRequestCount(int adType, boolean rewarded) {
        int tmp;
        if(rewarded) {
            if(adType==6) {
                tmp = ICSOpenVPNApplication.preferences.getInt("countFreeTimeRewardedAdRequest", 0);
                ICSOpenVPNApplication.editor.putInt("countFreeTimeRewardedAdRequest", ++tmp);
                ICSOpenVPNApplication.editor.commit();
            }
        }
        else {
            if(adType==5) {
                tmp = ICSOpenVPNApplication.preferences.getInt("countFreeTimeInterstitialAdRequest", 0);
                ICSOpenVPNApplication.editor.putInt("countFreeTimeInterstitialAdRequest", ++tmp);
                ICSOpenVPNApplication.editor.commit();
            }
            else if(adType==1) {
                tmp = ICSOpenVPNApplication.preferences.getInt("countConnectedAdRequest", 0);
                ICSOpenVPNApplication.editor.putInt("countConnectedAdRequest", ++tmp);
                ICSOpenVPNApplication.editor.commit();
            }
            else if(adType==2) {
                tmp = ICSOpenVPNApplication.preferences.getInt("countDisconnectedAdRequest", 0);
                ICSOpenVPNApplication.editor.putInt("countDisconnectedAdRequest", ++tmp);
                ICSOpenVPNApplication.editor.commit();
            }
            else if(adType==0) { // startup interstitial
                tmp = ICSOpenVPNApplication.preferences.getInt("countInterstitialAdRequest", 0);
                ICSOpenVPNApplication.editor.putInt("countInterstitialAdRequest", ++tmp);
                ICSOpenVPNApplication.editor.commit();
            }
            else if(adType==3) {
                tmp = ICSOpenVPNApplication.preferences.getInt("countLoadingAdRequest", 0);
                ICSOpenVPNApplication.editor.putInt("countLoadingAdRequest", ++tmp);
                ICSOpenVPNApplication.editor.commit();
            }
        }
    }

    /**
     * Bumps the per-type show count and appends the provider to that type's comma-separated
     * history. Types without keys, such as 6, store nothing.
     */
    void recordInterstitialShown(int adType, String provider) {
        if(debugLogEnabled)
            Log.d(logTag,"Success to Show Interstitial Ad, Type  "+ AdPlacement.values()[adType]+": "+provider);
        int tmp; String history="", historyKey=""; String[] list;
        String tmpKey="";
        if(adType==0) {
            tmpKey = "countInterstitialAd";
            historyKey = "listInterstitialAdProvider";
        }
        else if(adType==3) {
            tmpKey = "countLoadingInterstitial";
            historyKey = "listLoadingAdProvider";
        }
        else if(adType==4) {
            tmpKey = "countTransitionInterstitial";
            historyKey = "listTransitionAdProvider";
        }
        else if(adType==5) {
            tmpKey = "countFreeTimeInterstitialAd";
            historyKey = "listFreeTimeInterstitialAdProvider";
        }
        else if(adType==1) {
            tmpKey = "countConnectedInterstitial";
            historyKey = "listConnectedAdProvider";
        }
        else if(adType==2) {
            tmpKey = "countDisconnectedInterstitial";
            historyKey = "listDisconnectedAdProvider";
        }
        if(!tmpKey.equals("")) {
            tmp = ICSOpenVPNApplication.preferences.getInt(tmpKey, 0);
            ICSOpenVPNApplication.editor.putInt(tmpKey, ++tmp);
            tmpKey = historyKey;
            // split drops trailing empty strings, and an empty stored value splits into one empty
            // string, which the check below treats as no history. Example: stored google,facebook
            // plus applovin becomes google,facebook,applovin; an empty store becomes applovin.
            list = ICSOpenVPNApplication.preferences.getString(tmpKey, "").split(",");
            if(list.length!=0 && !(list.length==1 && list[0].equals(""))) {
                history = TextUtils.join(",", list);
                ICSOpenVPNApplication.editor.putString(tmpKey, history + "," + provider);
            }
            else ICSOpenVPNApplication.editor.putString(tmpKey, provider);
            ICSOpenVPNApplication.editor.commit();
        }
    }

    /**
     * Same count-and-history pattern as recordInterstitialShown, with one count and one history
     * for all rewarded shows.
     */
    void recordRewardedShown(String provider) {
        if(debugLogEnabled)
            Log.d(logTag,"Success to Show Rewarded Ad: "+provider);
        int tmp; String history=""; String[] list;
        tmp = ICSOpenVPNApplication.preferences.getInt("countRewardAdCount", 0);
        ICSOpenVPNApplication.editor.putInt("countRewardAdCount", ++tmp);
        list = ICSOpenVPNApplication.preferences.getString("listRewardedAdProvider", "").split(",");
        if(list.length!=0 && !(list.length==1 && list[0].equals(""))) {
            history = TextUtils.join(",", list);
            ICSOpenVPNApplication.editor.putString("listRewardedAdProvider", history + "," + provider);
        }
        else ICSOpenVPNApplication.editor.putString("listRewardedAdProvider", provider);
        ICSOpenVPNApplication.editor.commit();
    }

    /**
     * Stores both providers and the container that every banner view is added to, then loads the
     * primary; the secondary is only used from the Facebook error callback.
     */
    public void setupBanners(Activity activity, String primaryProvider, String secondaryProvider, LinearLayout banner) {
        bannerProvider=primaryProvider;
        bannerFallbackProvider=secondaryProvider;
        bannerContainer=banner;
        loadBannerAd(activity, primaryProvider);
    }

    /**
     * Runs only when applovinEnabled is true. The mediation provider is set before initializeSdk so
     * that the SDK starts with MAX mediation.
     */
    public void initApplovinSdk(Activity activity, Boolean ironsourceEnabled, Boolean applovinEnabled, String ironsourceAppKey) {
        if(applovinEnabled) {
            com.facebook.ads.AdSettings.setDataProcessingOptions(new String[]{});
            Vungle.updateUserCoppaStatus(false);
            AppLovinSdk.getInstance(activity).setMediationProvider("max");
            AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
                @Override public void onSdkInitialized(final AppLovinSdkConfiguration configuration) { }
            });
        }
    }

    /**
     * Must run before any Facebook interstitial is created, since createFacebookInterstitial
     * registers facebookAdListener, which is set here to this instance. The handler is bound to
     * the calling thread's looper. Both SDK initializations ignore their completion results.
     */
    public void initAdSdks(Context context, Boolean googleEnabled, Boolean facebookEnabled, Boolean googleGdpr, Boolean childDirected) {
        handler = new Handler();
        facebookAdListener = this;
        if(googleEnabled)
            MobileAds.initialize(context,new OnInitializationCompleteListener(){public void onInitializationComplete(InitializationStatus initializationStatus){}});
        if(facebookEnabled)
            AudienceNetworkAds.initialize(context);
    }

    /**
     * Switches the server list type and persists changeServer=true, which handleRewardResult reads
     * right after to decide whether to reconnect.
     */
    public void enableChangeServer() {
        ProfileListFragment.instance.toggleServerType(true);
        ICSOpenVPNApplication.editor.putBoolean("changeServer", true);
        ICSOpenVPNApplication.editor.commit();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Load and error both clear the loading flag, so the next failed Facebook show may request
        // again.
        facebookInterstitialLoading = false;
        if(debugLogEnabled)
            Log.d(logTag,"InterstitialAd Facebook: Loaded");
    }

    @Override
    public void onError(Ad ad, com.facebook.ads.AdError adError) {
        facebookInterstitialLoading = false;
        if(debugLogEnabled)
            Log.d(logTag,"InterstitialAd Facebook: Failed "+adError.getErrorMessage());
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        // A new ad is requested on every dismissal, subject to the cooldown, before the pending
        // markers are resolved.
        loadFacebookInterstitial();
        if (pendingRewardedProvider.equals("facebookI")) {
            pendingRewardedProvider="";
            if(currentAdType==6)
                handleRewardResult(3);
            else
                handleRewardResult(0);
        }
        else if(pendingInterstitialProvider.equals("facebook")) {
            pendingInterstitialProvider="";
            showInterstitialFallbackMessage(0);
        }
    }

    /**
     * 0 passes 5 to MainActivity.addFreeTime after a free-time interstitial closes; -1 reports
     * that the free-time chain ran out of providers.
     */
    void showInterstitialFallbackMessage(int resp) {
        if(resp==0)
            MainActivity.addFreeTime(5);
        else if(resp==1)
            Toast.makeText(MainActivity.currentActivity, "Interstitial ad is loading, please try again later", Toast.LENGTH_LONG).show();
        else if(resp==-1)
            Toast.makeText(MainActivity.currentActivity, "Interstitial ad is not available right now, please try again later", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(MainActivity.currentActivity, "Something went wrong, please try again later", Toast.LENGTH_LONG).show();
    }

    /**
     * bannerIntervalMs and interstitialIntervalMs are read on every call, but the unit lists are
     * parsed only once per process (configLoaded). A non-numeric timing value throws before anything is
     * parsed. The default 720000 ms is 12 minutes.
     */
    public void loadAdConfig(boolean wildcard) {
        int j,sz; String rkey,protoList; String[] protos;
        MainActivity.bannerIntervalMs = Integer.parseInt(ICSOpenVPNApplication.preferences.getString("bannerAdTime", "720000"));
        interstitialIntervalMs = Integer.parseInt(ICSOpenVPNApplication.preferences.getString("interstitial_Ad_Time", "720000"));
        String[] adNetworks=new String[]{"google","facebook","ironsource","applovin","chartboost","unity"};

        MainActivity.analyticsEnabled=true;
        // Lists are slash-separated provider names, and each proto list holds slash-separated
        // groups of comma-separated protocol keys at the same positions. Example: banner_ad_list
        // google/facebook with banner_proto_list 1,2/3 and currentProto P3 picks facebook as the
        // primary banner.
        String[] connectedAdList= ICSOpenVPNApplication.preferences.getString("connected_ad_list","").split("/");
        String[] secondaryHomeAdList= ICSOpenVPNApplication.preferences.getString("disconnected_ad_list","").split("/");

        String[] primaryHomeAdList= ICSOpenVPNApplication.preferences.getString("banner_ad_list","").split("/");
        String[] primaryHomeAdProtoList= ICSOpenVPNApplication.preferences.getString("banner_proto_list", "").split("/");

        String[] interstitialAdList= ICSOpenVPNApplication.preferences.getString("interstitial_ad_list","").split("/");
        String[] interstitialAdProtoList= ICSOpenVPNApplication.preferences.getString("interstitial_proto_list","").split("/");

        String[] connectedHomeAdProtoList= ICSOpenVPNApplication.preferences.getString("connected_ad_proto_list","").split("/");
        String[] secondaryHomeAdProtoList= ICSOpenVPNApplication.preferences.getString("disconnected_ad_proto_list","").split("/");

        String[] loadingAdList= ICSOpenVPNApplication.preferences.getString("loading_ad_list","").split("/");
        String[] loadingAdProtoList= ICSOpenVPNApplication.preferences.getString("loading_ad_proto_list","").split("/");

        String[] rewardAdProtoList= ICSOpenVPNApplication.preferences.getString("rewarded_ad_proto_list","").split("/");
        String[] rewardAdList= ICSOpenVPNApplication.preferences.getString("rewardedAdList","").split("/");

        String[] transitionAdProtoList= ICSOpenVPNApplication.preferences.getString("transition_ad_proto_list","").split("/");
        String[] transitionAdList= ICSOpenVPNApplication.preferences.getString("transitionAdList","").split("/");

        String[] freeTimeAdProtoList= ICSOpenVPNApplication.preferences.getString("freetimeInterstitialAdProtoList","").split("/");
        String[] freeTimeAdList= ICSOpenVPNApplication.preferences.getString("freetimeInterstitialAdList","").split("/");

        if(!configLoaded) {
            try {
                for (int i = 0; i < primaryHomeAdProtoList.length; i++) {
                    protoList = primaryHomeAdProtoList[i];
                    protos = protoList.split(",");
                    sz=protos.length;
                    for (j = 0; j < sz; j++) {
                        rkey = protos[j];
                        // wildcard accepts every entry regardless of protocol. A third or later
                        // banner match is dropped, since only two banner slots exist.
                        if (wildcard ||("P"+rkey).equals(ICSOpenVPNApplication.preferences.getString("currentProto", ""))) {
                            if(primaryBannerUnit.equals(""))
                                primaryBannerUnit=primaryHomeAdList[i];
                            else if(secondaryBannerUnit.equals(""))
                                secondaryBannerUnit=primaryHomeAdList[i];
                            break;
                        }
                    }
                }
            }
            catch(Exception exc) { }
            parseAdUnitList(wildcard, interstitialAdProtoList, interstitialAdList, 0);
            parseAdUnitList(wildcard, loadingAdProtoList, loadingAdList, 3);
            parseAdUnitList(wildcard, rewardAdProtoList, rewardAdList, 6);
            parseAdUnitList(wildcard, transitionAdProtoList, transitionAdList, 4);
            parseAdUnitList(wildcard, freeTimeAdProtoList, freeTimeAdList, 5);
            parseAdUnitList(wildcard, connectedHomeAdProtoList, connectedAdList, 1);
            parseAdUnitList(wildcard, secondaryHomeAdProtoList, secondaryHomeAdList, 2);

            for (int i = 0; i < 6; i++) { // a network is enabled if any ad list mentions it
                // A plain substring test on the raw values, so a name appearing inside a longer
                // entry also counts. Flags set earlier are never cleared here.
                if (ICSOpenVPNApplication.preferences.getString("connected_ad_list", "").contains(adNetworks[i]) ||
                    ICSOpenVPNApplication.preferences.getString("disconnected_ad_list", "").contains(adNetworks[i]) ||
                    ICSOpenVPNApplication.preferences.getString("freetimeInterstitialAdList", "").contains(adNetworks[i]) ||
                    ICSOpenVPNApplication.preferences.getString("transitionAdList", "").contains(adNetworks[i]) ||
                    ICSOpenVPNApplication.preferences.getString("rewardedAdList", "").contains(adNetworks[i]) ||
                    ICSOpenVPNApplication.preferences.getString("banner_ad_list", "").contains(adNetworks[i]) ||
                    ICSOpenVPNApplication.preferences.getString("interstitial_ad_list", "").contains(adNetworks[i]) ||
                    ICSOpenVPNApplication.preferences.getString("loading_ad_list","").contains(adNetworks[i]))
                    providerEnabled[i] = true;
            }
            configLoaded = true;
        }
    }

    /**
     * Google rewarded interstitial ad
     *
     */
    public void loadGoogleRewardedInterstitial() {
        // The cooldown interval key is shared with Google rewarded ads, but the timestamp key is
        // separate. The ad id is read from preferences at run time rather than from a stored
        // field.
        long elapsed=0;
        elapsed=remainingCooldown("googleRewardInterstitialAdRequestTime", "google_rewarded_ad_request_time"); // Google
        googleRewardInterstitialLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
        if (!ICSOpenVPNApplication.preferences.getString("google_reward_interstitial_ad_id", "").equals("") &&
                rewardedInterstitialAd == null) { // ad is not cached
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedInterstitialAd.load(ICSOpenVPNApplication.getAppContext(),
                    ICSOpenVPNApplication.preferences.getString("google_reward_interstitial_ad_id", ""),
                    adRequest, new RewardedInterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedInterstitialAd ad) {
                            googleRewardInterstitialLoading = false;
                            rewardedInterstitialAd = ad;
                            if (debugLogEnabled)
                                Log.d(logTag, "RewardedAd GoogleRewardInterstitial: Loaded");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            if (debugLogEnabled)
                                Log.d(logTag, "RewardedAd GoogleRewardInterstitial: Failed " + adError.getMessage());
                            rewardedInterstitialAd = null;
                            googleRewardInterstitialLoading = false;
                        }
                    });
            if (debugLogEnabled) Log.d(logTag, "RewardedAd GoogleRewardInterstitial: Sent Request");
            ICSOpenVPNApplication.editor.putString("googleRewardInterstitialAdRequestTime", formatNow());
            ICSOpenVPNApplication.editor.commit();
        }
    }
    }, elapsed);
    }

    /**
     * Order matters: loadAdConfig fills the unit lists before setInterstitialUnits copies them
     * into arrays, and the ids must be set before initProviders starts the preloads that read
     * them.
     */
    public void initAds(boolean wildcard, Activity activity) {
        loadAdConfig(wildcard);

        setBannerIds(ICSOpenVPNApplication.preferences.getString("google_banner_ad_id", ""), ICSOpenVPNApplication.preferences.getString("facebookBannerAdID", ""),
            ICSOpenVPNApplication.preferences.getString("ironsource_banner_ad_id", ""), ICSOpenVPNApplication.preferences.getString("applovin_banner_ad_id", ""));
        setBannerSizes(AdSize.MEDIUM_RECTANGLE, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250, AppLovinAdSize.MREC);
        setRewardedIds(ICSOpenVPNApplication.preferences.getString("googleRewardedAdID", ""), ICSOpenVPNApplication.preferences.getString("applovinRewardedAdID", ""));
        setInterstitialIds(ICSOpenVPNApplication.preferences.getString("google_interstitial_ad_id", ""), ICSOpenVPNApplication.preferences.getString("facebookInterstitialAdID", ""),
            ICSOpenVPNApplication.preferences.getString("ironsource_interstitial_ad_id", ""), ICSOpenVPNApplication.preferences.getString("applovin_interstitial_ad_id", ""));
        // toArray makes copies, so later additions to the lists don't reach the rotation arrays
        // until this runs again.
        setInterstitialUnits(interstitialUnitList.toArray(new String[0]), loadingUnitList.toArray(new String[0]), transitionUnitList.toArray(new String[0]),
            freeTimeUnitList.toArray(new String[0]), connectedUnitList.toArray(new String[0]), disconnectedUnitList.toArray(new String[0]));

        initProviders(activity);
        setLogEnabled(ICSOpenVPNApplication.preferences.getBoolean("admodule_log_enable", false));
    }

    // check cooldown time for ad actions, returns remaining time
    long remainingCooldown(String adRequestTimeKey, String adIntervalKey) {
        SimpleDateFormat s1;long elapsed=0,period=0; Date d2,d1;
        s1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        // An empty interval means no wait. A non-numeric one throws NumberFormatException out of
        // this method, since the parse is outside the try.
        period=ICSOpenVPNApplication.preferences.getString(adIntervalKey, "").isEmpty()?0:
            Integer.parseInt(ICSOpenVPNApplication.preferences.getString(adIntervalKey, "0"));
        try {
            d2 = s1.parse(formatNow());
            // With no stored time, the default in 2000 gives a large elapsed value and so no wait.
            // If parsing fails, elapsed stays 0 and the full period is returned.
            d1 = s1.parse(ICSOpenVPNApplication.preferences.getString(adRequestTimeKey, "01/01/2000 00:00:00"));
            elapsed = elapsedTime(d1, d2, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }
        // if more time has elapsed, stop waiting
        elapsed=elapsed>=period?0:(period-elapsed);
        // Example: a period of 60000 with the last request 20000 ms ago returns 40000; with it
        // 75000 ms ago, 0.
        return elapsed;
    }

    /**
     * Read at each log site, including delayed callbacks, so a change applies to all later
     * messages.
     */
    public static void setLogEnabled(boolean b) {
        debugLogEnabled=b;
    }

}
