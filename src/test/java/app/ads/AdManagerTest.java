/*
 * Robolectric tests for AdManager's static ad state, driven by settings written to the app's
 * shared preferences. resetAdState clears the static fields AdManager keeps between calls, while
 * configure writes settings and sets up a host activity as MainActivity.currentActivity. The tests
 * cover parsing unit lists by protocol, fallback through interstitial and rewarded chains, the
 * free-time reward, the per-placement counters and histories in prefs, and the cooldown
 * calculation.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvedor.activities.MainActivity;
import com.zalvedor.core.ICSOpenVPNApplication;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import support.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private SharedPreferences prefs;
    private Activity host;

    /**
     * AdManager's state lives in static fields, so without this reset, one test's lists and flags
     * would carry into the next. It does not clear prefs, which is why a mid-test call keeps the
     * stored config.
     */
    @Before
    public void resetAdState() {
        AdManager.configLoaded = false;
        AdManager.providersInitialized = false;
        AdManager.googleInterstitialEnabled = false;
        AdManager.primaryBannerUnit = AdManager.secondaryBannerUnit = AdManager.primaryInterstitialUnit = "";
        AdManager.primaryLoadingUnit = AdManager.primaryConnectedUnit = AdManager.primaryDisconnectedUnit = "";
        AdManager.primaryRewardedUnit = AdManager.primaryTransitionUnit = AdManager.primaryFreeTimeUnit = "";
        // The lists are cleared in place, so the same list objects AdManager holds are emptied.
        for (List<String> units : Arrays.asList(AdManager.interstitialUnitList, AdManager.loadingUnitList,
                AdManager.connectedUnitList, AdManager.disconnectedUnitList, AdManager.rewardedUnitList,
                AdManager.transitionUnitList, AdManager.freeTimeUnitList)) units.clear();
        Arrays.fill(AdManager.providerEnabled, false);
        AdManager.rewardedAd = null;
        MainActivity.currentActivity = null;
        MainActivity.adReady = false;
        // This is the same "MyPrefsVPN" file the application's onCreate opens, so the test and
        // AdManager share one store.
        prefs = ICSOpenVPNApplication.preferences;
    }

    /** Stores the settings that the splash copies from the remote config, and a host screen. */
    private void configure(String... keyValues) {
        SharedPreferences.Editor editor = prefs.edit();
        // Arguments must come in key, value pairs; an odd count throws on the last index.
        for (int i = 0; i < keyValues.length; i += 2) editor.putString(keyValues[i], keyValues[i + 1]);
        editor.commit();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.currentActivity = host;
    }

    // The started app parses its ad config, shows the banner and the timed interstitial, recorded in prefs
    @Test
    public void startedAppShowsBannerAndTimedInterstitial() throws Exception {
        // Keys passed to startApp are written to prefs before the app starts.
        AppHost.startApp("google_banner_ad_id", "banner-unit", "google_interstitial_ad_id", "interstitial-unit",
                "interstitial_Ad_Time", "3000");

        assertEquals("google", AdManager.primaryBannerUnit);
        assertEquals("facebook", AdManager.secondaryBannerUnit);
        assertEquals("google", AdManager.primaryInterstitialUnit);
        assertEquals(Arrays.asList("facebook"), AdManager.interstitialUnitList);
        assertEquals("google", AdManager.primaryRewardedUnit);
        assertEquals(Arrays.asList("applovin"), AdManager.rewardedUnitList);
        LinearLayout banner = MainActivity.bannerContainer;
        // The banner is polled for up to 3000 ms, because it appears asynchronously.
        assertTrue(AppHost.waitFor(() -> banner.getVisibility() == View.VISIBLE, 3000));
        assertTrue(banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertFalse(prefs.getString("bannerTime", "").isEmpty());
        // This waits up to 6000 ms for the interstitial count to rise above zero.
        assertTrue(AppHost.waitFor(() -> prefs.getInt("countInterstitialAd", 0) > 0, 6000));
        assertEquals("google", prefs.getString("listInterstitialAdProvider", "").split(",")[0]);
        assertTrue(prefs.getInt("countInterstitialAdRequest", 0) > 0);
    }

    // Rule: units whose proto entry lists the current protocol are taken once, in order; wildcard takes all
    @Test
    public void loadAdConfigMatchesUnitsByProtocol() {
        // Proto entries are split on "/" and matched by position against the current protocol P5.
        // For interstitials, the entries are 3, 5, "1,5" and 55: the second and third units match,
        // while 55 does not count as 5. For rewarded units, the entries are 3 and "5,5": only the
        // second unit matches, and only once.
        configure("currentProto", "P5",
                "banner_ad_list", "google/facebook/applovin", "banner_proto_list", "5/5/5",
                "interstitial_ad_list", "google/facebook/applovin/unity", "interstitial_proto_list", "3/5/1,5/55",
                "rewardedAdList", "google/applovin", "rewarded_ad_proto_list", "3/5,5",
                "transitionAdList", "unity/google/facebook", "transition_ad_proto_list", "3/5/5");
        AdManager ads = new AdManager();
        ads.loadAdConfig(false);
        // A second load must not append the same units again, as the single-entry lists checked
        // below show.
        ads.loadAdConfig(false);
        assertEquals("google", AdManager.primaryBannerUnit);
        assertEquals("facebook", AdManager.secondaryBannerUnit);
        assertEquals("facebook", AdManager.primaryInterstitialUnit);
        assertEquals(Arrays.asList("applovin"), AdManager.interstitialUnitList);
        assertEquals("applovin", AdManager.primaryRewardedUnit);
        assertEquals(Arrays.asList(), AdManager.rewardedUnitList);
        assertEquals("google", AdManager.primaryTransitionUnit);
        assertEquals(Arrays.asList("facebook"), AdManager.transitionUnitList);
        // google, facebook, ironsource, applovin, chartboost, unity: mentioned in any list
        assertEquals(Arrays.asList(true, true, false, true, false, true), Arrays.asList(AdManager.providerEnabled));

        // Prefs keep the config, so only the parsed state is rebuilt by the wildcard load that
        // follows.
        resetAdState();
        ads.loadAdConfig(true);
        assertEquals("google", AdManager.primaryInterstitialUnit);
        assertEquals(Arrays.asList("facebook", "applovin", "unity"), AdManager.interstitialUnitList);
        assertEquals("google", AdManager.primaryRewardedUnit);
        assertEquals(Arrays.asList("applovin"), AdManager.rewardedUnitList);
    }

    // Rule: an interstitial unit with no loaded ad falls through to the next; the end of the chain says so
    @Test
    public void interstitialFallsThroughToLoadedUnit() {
        configure("currentProto", "P5", "google_interstitial_ad_id", "interstitial-unit",
                "connected_ad_list", "facebook/google", "connected_ad_proto_list", "5/5",
                "freetimeInterstitialAdList", "applovin/facebook", "freetimeInterstitialAdProtoList", "5/5");
        AdManager ads = new AdManager();
        ads.initAds(false, host);
        AppHost.idle(100);

        // Placement 1 is CONNECTED in AdPlacement's order. Only the google interstitial id is
        // configured, so the first unit falls through to the second, which is counted once in both
        // the shown and requested counters.
        ads.scheduleInterstitial(host, AdManager.primaryConnectedUnit, 1, 0);
        AppHost.idle(100);
        assertEquals(1, prefs.getInt("countConnectedInterstitial", 0));
        assertEquals("google", prefs.getString("listConnectedAdProvider", ""));
        assertEquals(1, prefs.getInt("countConnectedAdRequest", 0));

        // Placement 5 is FREE_TIME. Neither unit in that chain has a loaded ad, so the end of the
        // chain shows a toast and counts only the request.
        ads.scheduleInterstitial(host, AdManager.primaryFreeTimeUnit, 5, 0);
        AppHost.idle(100);
        assertEquals("Interstitial ad is not available right now, please try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getInt("countFreeTimeInterstitialAd", 0));
        assertEquals(1, prefs.getInt("countFreeTimeInterstitialAdRequest", 0));
    }

    // Rule: a rewarded provider with no ad falls back to the next; the earned free-time reward adds 2 hours
    @Test
    public void rewardedFallsBackAndRewardAddsFreeTime() {
        configure("currentProto", "P5", "googleRewardedAdID", "rewarded-unit",
                "rewardedAdList", "applovin/google", "rewarded_ad_proto_list", "5/5",
                "freetimeButtonText", "2 hours,1 hour", "freetimeDuration", "7200000,3600000");
        // The reward path reads these MainActivity statics, so they are set before showing.
        MainActivity.prefs = prefs;
        MainActivity.freeTimeCounter = FreeTimeCounter.create();
        MainActivity.freeTimeText = new TextView(host);
        FreeTimeCounter.remainingMs = 600000;
        AdManager ads = new AdManager();
        ads.initAds(false, host);
        AppHost.idle(100);

        // Placement 6 is REWARDED. The first provider has no ad, so the second shows. The reward
        // takes the first entries of both comma lists: 600000 + 7200000 = 7800000 ms, which is
        // 7800 s, shown as 02:10:00.
        ads.showRewardedAd(host, AdManager.primaryRewardedUnit, 6);
        AppHost.idle(100);
        assertEquals(1, prefs.getInt("countRewardAdCount", 0));
        assertEquals("google", prefs.getString("listRewardedAdProvider", ""));
        assertEquals(7800000, FreeTimeCounter.remainingMs);
        assertEquals("02:10:00", MainActivity.freeTimeText.getText().toString());
        assertEquals("2 hours added successfully.", ShadowToast.getTextOfLatestToast());
    }

    // Rule: each show adds to the placement's count and comma history, with no leading comma
    @Test
    public void recordShownAppendsHistory() {
        AdManager ads = new AdManager();
        // Placement 5 writes to the FreeTime keys, and the first entry is stored without a
        // separator.
        ads.recordInterstitialShown(5, "google");
        assertEquals("google", prefs.getString("listFreeTimeInterstitialAdProvider", ""));
        ads.recordInterstitialShown(5, "facebook");
        assertEquals("google,facebook", prefs.getString("listFreeTimeInterstitialAdProvider", ""));
        assertEquals(2, prefs.getInt("countFreeTimeInterstitialAd", 0));
        ads.recordRewardedShown("google");
        ads.recordRewardedShown("applovin:AppLovin");
        assertEquals("google,applovin:AppLovin", prefs.getString("listRewardedAdProvider", ""));
        assertEquals(2, prefs.getInt("countRewardAdCount", 0));
    }

    // Rule: cooldown left = interval - time since the last request; old gives 0, unparseable the whole interval
    @Test
    public void remainingCooldownFromLastRequest() {
        // The stored time format drops milliseconds, so "recent" lies 30 to 31 seconds back. That
        // gives 120000 - 30000 = 90000, down to about 89000, with slack for the run time.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        configure("googleAd_interval", "120000", "old", "01/01/2000 00:00:00", "bad", "not a time",
                "recent", format.format(Calendar.getInstance().getTimeInMillis() - 30000));
        AdManager ads = new AdManager();
        long left = ads.remainingCooldown("recent", "googleAd_interval");
        assertTrue("left " + left, left >= 88000 && left <= 90000);
        // A request older than the interval is clamped to 0.
        assertEquals(0, ads.remainingCooldown("old", "googleAd_interval"));
        // An unparseable time gives the full 120000.
        assertEquals(120000, ads.remainingCooldown("bad", "googleAd_interval"));
        // A missing interval key gives 0, so no wait.
        assertEquals(0, ads.remainingCooldown("recent", "no_interval"));
    }
}
