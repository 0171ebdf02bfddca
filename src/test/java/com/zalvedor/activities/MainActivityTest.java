/*
 * Tests MainActivity's screen, its reaction to VpnStatus states, the connect button, the session
 * log and the back key. Each test gets a fresh main screen from openMain. openMain resets the
 * app's statics by assignment and reflection, runs the real splash only once per JVM, and
 * afterwards restores the prefs the splash left. Helpers read the status text, drawable ids, the
 * LaunchVPN intent and the log file. runUntil keeps handing started activities and services to
 * AppHost while it polls. Tests that read the log call uploadedJustNow first so the entries stay
 * in the file.
 */
package com.zalvedor.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalvedor.LaunchVPN;
import com.zalvedor.R;
import com.zalvedor.core.ICSOpenVPNApplication;
import com.zalvedor.core.ProfileManager;
import com.zalvedor.core.VpnStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.ads.AdManager;
import app.profile.ProfileListFragment;
import support.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefs as the first splash left them; null until openMain has run the splash, then reused for
     * every later test.
     */
    static Map<String, ?> splashPrefs;
    ActivityController<MainActivity> main;

    /**
     * The main screen as the splash opens it. The splash runs once per JVM; later methods get its
     * prefs back, and the app's statics are set back to their start values.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> openMain() throws Exception {
        // Servers start once and are kept; only the record of received requests is cleared for
        // each test.
        if (AppHost.api == null) AppHost.startServers();
        AppHost.installFromPlay();
        AppHost.bindVpnService();
        AppHost.api.received.clear();
        // The listener lists are cleared by reflection so listeners added by earlier tests are
        // dropped.
        for (String name : new String[] {"stateListeners", "statusListeners"}) ((List<?>) field(VpnStatus.class, name).get(null)).clear();
        // Nulling the ProfileManager singleton drops the one an earlier test held.
        field(ProfileManager.class, "instance").set(null, null);
        // The AdManager is shared across tests, so its bannerStarted flag is set back to false.
        field(AdManager.class, "bannerStarted").set(ICSOpenVPNApplication.adManager, false);
        VpnStatus.currentState = "NOPROCESS";
        MainActivity.currentActivity = null;
        MainActivity.statusMessage = "Not connected";
        MainActivity.disconnectCause = "";
        MainActivity.connecting = MainActivity.connectNotified = MainActivity.ignoreStatus = MainActivity.pendingDisconnect = false;
        MainActivity.logSent = MainActivity.vpnConnected = MainActivity.vpnDisconnected = false;
        MainActivity.freeTimeCounter = null;
        ProfileListFragment.apiServerList = null;
        ProfileListFragment.configFetched = ProfileListFragment.configLoaded = ProfileListFragment.connectInProgress = false;
        ProfileListFragment.regularServer = true;
        ProfileListFragment.serverChanged = false;
        ProfileListFragment.vpnService = null;
        ProfileListFragment.selectedIndex = -1;
        FileSelect.selectedPosition = -1;
        SharedPreferences prefs = prefs();
        // The first call runs the splash, which writes the prefs MainActivity reads, and keeps a
        // copy. Later calls write that copy back instead of waiting on the splash again.
        if (splashPrefs == null) {
            AppHost.launchSplash();
            splashPrefs = prefs.getAll();
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            // Each value is written back with the putter for its runtime type.
            for (Map.Entry<String, ?> e : splashPrefs.entrySet()) {
                Object v = e.getValue();
                if (v instanceof String) editor.putString(e.getKey(), (String) v);
                else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
                else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
                else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
                else editor.putStringSet(e.getKey(), (Set<String>) v);
            }
            // commit writes synchronously, so the prefs are in place before MainActivity starts.
            editor.commit();
        }
        // AppHost serves two servers, so startMain runs the list until both show; the assertion
        // catches its 100 tries running out.
        ActivityController<MainActivity> main = AppHost.startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), 2);
        assertEquals(2, AppHost.shownServers(main.get()));
        return main;
    }

    /**
     * getDeclaredField finds only fields declared on that class itself; setAccessible lets private
     * ones be read and set.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static SharedPreferences prefs() {
        // The MyPrefsVPN file holds the keys the tests check, such as status, connect_time and
        // analyticsTime.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);
    }

    public static String status() {
        return MainActivity.statusView.getText().toString();
    }

    public static int background(View view) {
        // Gives the resource id the background drawable was loaded from, so tests compare it with
        // R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The LaunchVPN intent if it is the last activity started. */
    public static Intent launched(Activity activity) {
        // peek leaves the intent queued, so the connect test can call this twice for the same
        // launch.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(LaunchVPN.class.getName()) ? next : null;
    }

    /** Waits while playing the host for what the main screen starts. */
    public static boolean runUntil(ActivityController<MainActivity> main, BooleanSupplier condition, long ms) {
        // Each poll first plays the host for anything started; runStarted's checked exception is
        // wrapped because BooleanSupplier cannot throw it.
        return AppHost.waitFor(() -> {
            try {
                AppHost.runStarted(main);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return condition.getAsBoolean();
        }, ms);
    }

    /** Keeps the log file local: the last upload counts as just done. */
    static void uploadedJustNow() {
        // Uses the same MM/dd/yyyy HH:mm:ss form the analytics test checks after an upload.
        prefs().edit().putString("analyticsTime", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date())).commit();
    }

    static String logFile() throws Exception {
        // Returns the file as it is; with several entries, callers wrap the text in brackets to
        // parse it as a list.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "logFile.txt").toPath()));
    }

    @Before
    public void setUp() throws Exception {
        main = openMain();
    }

    @After
    public void tearDown() {
        // Destroys the service that openMain bound; the next openMain builds a new one.
        AppHost.service.onDestroy();
    }

    // Layout views filled, pager with the server list tab
    @Test
    public void mainScreenShowsStatusAndServerListTab() {
        MainActivity activity = main.get();
        assertEquals("Not connected", status());
        assertEquals("V. 3.1.08", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertSame(activity.findViewById(R.id.expire), MainActivity.expireView);
        assertEquals("Server Type : Regular", MainActivity.serverTypeView.getText().toString());
        assertEquals(R.drawable.vip_server, background(MainActivity.serverSelectionButton));
        assertSame(activity.findViewById(R.id.banner_containerMainactivity), MainActivity.bannerContainer);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Only the server list tab is present.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Servers", ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0)).getText().toString());
        assertSame(activity, ProfileListFragment.instance.getActivity());
        // The first row is P5, the first of the two servers AppHost serves.
        assertEquals("P5", ProfileListFragment.instance.getListAdapter().getItem(0).toString());
        // once the banner has loaded, the connect button and the first server row are still on the screen
        assertTrue(AppHost.waitFor(() -> MainActivity.bannerContainer.getVisibility() == View.VISIBLE, 5000));
        AppHost.idle(100);
        View screen = activity.getWindow().getDecorView();
        // Each view needs a height and its bottom edge at or above the window's bottom, so the
        // banner has not pushed it off.
        for (View view : new View[] {ProfileListFragment.instance.connectButton, ProfileListFragment.instance.getListView().getChildAt(0)}) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            assertTrue(view.getHeight() > 0 && at[1] + view.getHeight() <= screen.getHeight());
        }
        // a wifi-only device with wifi off: the connectivity broadcast finds no mobile network, and the screen stays
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle(100);
        assertEquals("Not connected", status());
    }

    // VpnStatus states set the status texts; Connected / Not Connected record the session
    @Test
    public void vpnStatesUpdateStatusAndRecordSession() throws Exception {
        // WAIT, AUTH and RECONNECTING give Connecting with two, three and one dots.
        VpnStatus.updateState("WAIT", "");
        assertEquals("Connecting..", status());
        assertEquals("Waiting for server reply", MainActivity.statusTempView.getText().toString());
        VpnStatus.updateState("AUTH", "");
        assertEquals("Connecting...", status());
        VpnStatus.updateState("RECONNECTING", "");
        assertEquals("Connecting.", status());
        VpnStatus.updateState("CONNECTED", "");
        AppHost.idle(100);
        assertEquals("Connected", status());
        // CONNECTED stores the status, a yyyy-MM-dd HH:mm:ss connect time, the traffic baselines
        // and one connected ad request.
        assertEquals("connected", prefs().getString("status", ""));
        String connectTime = prefs().getString("connect_time", "");
        assertTrue(connectTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(prefs().contains("previousTX") && prefs().contains("previousRX"));
        assertEquals(1, prefs().getInt("countConnectedAdRequest", 0));

        // Marking the upload as just done keeps the session entry in the file, whose connect time
        // must equal the one stored at CONNECTED.
        uploadedJustNow();
        VpnStatus.updateState("NOPROCESS", "");
        AppHost.idle(100);
        assertEquals("Not connected", status());
        assertEquals(R.drawable.connect, background(ProfileListFragment.instance.connectButton));
        assertEquals("disconnected", prefs().getString("status", ""));
        assertEquals(1, prefs().getInt("countDisconnectedAdRequest", 0));
        assertEquals(connectTime, new JSONObject(logFile()).getString("connect_time"));
    }

    // Connect picks a listed server, applies credentials, launches it; disconnect stops the service
    @Test
    public void connectButtonLaunchesProfileAndDisconnectStopsIt() throws Exception {
        ProfileListFragment list = ProfileListFragment.instance;
        // The click sets Please wait and the disconnect drawable at once, and saves the username
        // test.
        list.connectButton.performClick();
        assertEquals("Please wait...", status());
        assertEquals(R.drawable.disconnect, background(list.connectButton));
        assertEquals("test", prefs().getString("user", ""));
        // The LaunchVPN intent carries the profile UUID, which also keys the saved profile and
        // lastConnectedProfile.
        assertTrue(AppHost.waitFor(() -> launched(main.get()) != null, 5000));
        String uuid = launched(main.get()).getStringExtra("com.zalvedor.shortcutProfileUUID");
        SharedPreferences saved = main.get().getSharedPreferences("VPNList", Context.MODE_PRIVATE);
        assertEquals("test", new JSONObject(saved.getString(uuid, "{}")).getString("username"));
        // runUntil runs LaunchVPN and the service start for up to 10 s until Connected.
        assertTrue(runUntil(main, () -> status().equals("Connected"), 10000));
        assertEquals(uuid, saved.getString("lastConnectedProfile", ""));
        // This keeps the disconnect entry in the log file for the check below.
        uploadedJustNow();

        list.connectButton.performClick();
        AppHost.idle(100);
        assertEquals("Not connected", status());
        assertEquals("NOPROCESS", VpnStatus.currentState);
        assertEquals(R.drawable.connect, background(list.connectButton));
        assertEquals("disconnectButton", new JSONObject(logFile()).getString("disconnectCause"));

        // VIP servers show the ad dialog instead of connecting
        ProfileListFragment.regularServer = false;
        // With a VIP server the click opens a dialog with an OK button and launches nothing.
        list.connectButton.performClick();
        AppHost.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.buttonOk));
        assertNull(launched(main.get()));
    }

    // sendLog: entries are appended as a JSON list, ad counters and provider lists reset after each
    @Test
    public void sessionLogEntriesCarryCountsAndResetThem() throws Exception {
        // The seeded counters must appear in the first entry and be reset after it.
        prefs().edit().putInt("countRewardAdCount", 3).putString("listRewardedAdProvider", "google,applovin").commit();
        uploadedJustNow();
        // Two CONNECTED then NOPROCESS cycles write two log entries.
        for (int session = 0; session < 2; session++) {
            VpnStatus.updateState("CONNECTED", "");
            AppHost.idle(100);
            VpnStatus.updateState("NOPROCESS", "");
            AppHost.idle(100);
        }
        JSONArray log = new JSONArray("[" + logFile() + "]");
        assertEquals(2, log.length());
        JSONObject first = log.getJSONObject(0);
        assertEquals("3", first.getString("rewardedAdCount"));
        assertEquals("google,applovin", first.getString("rewardedAdProviderList"));
        assertEquals("1", first.getString("connectedAdRequestCount"));
        assertEquals("0", first.getString("disconnectedAdRequestCount"));
        assertEquals("127.0.0.1", first.getString("vpn_ip"));
        assertEquals("5", first.getString("proto"));
        assertEquals("0", first.getString("type"));
        // app_info reads New in the first entry and Old in the second.
        assertEquals("New", first.getString("app_info"));
        JSONObject second = log.getJSONObject(1);
        // The second entry shows the reward counters reset after the first.
        assertEquals("0", second.getString("rewardedAdCount"));
        assertEquals("", second.getString("rewardedAdProviderList"));
        assertEquals("1", second.getString("disconnectedAdRequestCount"));
        assertEquals("Old", second.getString("app_info"));
        // connect_time in prefs is from the latest session and matches the second entry.
        assertEquals(prefs().getString("connect_time", "-"), second.getString("connect_time"));
        assertEquals(0, prefs().getInt("countConnectedAdRequest", -1));
        assertEquals(0, prefs().getInt("countRewardAdCount", -1));
        // Because of uploadedJustNow, no analytics upload reached the API.
        assertTrue(AppHost.api.received.isEmpty());
    }

    // Back asks before exiting when not connected, goes home when connected
    @Test
    public void backAsksToExitWhenNotConnectedAndGoesHomeWhenConnected() {
        // When not connected, back opens an Exit dialog, and its negative button closes it without
        // finishing.
        main.get().onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Exit", shadowOf(dialog).getTitle().toString());
        assertEquals("Are you sure?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        assertFalse(dialog.isShowing());
        assertFalse(main.get().isFinishing());

        VpnStatus.updateState("CONNECTED", "");
        AppHost.idle(100);
        // Clearing earlier starts makes the next started activity the one back sends.
        shadowOf(main.get()).clearNextStartedActivities();
        main.get().onBackPressed();
        Intent home = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The latest alert dialog is still the first one, so back while connected showed no new
        // prompt.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
