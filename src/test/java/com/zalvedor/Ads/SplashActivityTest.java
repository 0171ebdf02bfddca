/*
 * Robolectric tests of SplashActivity's start flow and of its protocol and server selection, run
 * against local API and file servers that AppHost starts before each test and stops after it.
 * setUp resets SplashActivity's static flags and country and token fields, because they outlive a
 * single test, and binds the application's shared preferences and editor so the tests see the
 * activity's writes. Full-start tests build the activity with setup() and wait for either a
 * MainActivity launch or an alert dialog. The selectProtocol and resolveServer tests first seed
 * the preferences through stored() with the remote config and chosen values, then call those
 * methods directly and check which preference slot, protocol and UDP mode end up stored.
 */
package com.zalvedor.Ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import app.profile.ProfileListFragment;

import com.zalvedor.activities.MainActivity;
import com.zalvedor.core.ICSOpenVPNApplication;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import support.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Server lines in the API's space-separated form; the first token is the tag that
     * selectProtocol stores as currentProto.
     */
    static final String P1 = "P1 US 127.0.0.1 udp 1194 0.0.0.0 0", P3 = "P3 SG 127.0.0.1 22 443 0.0.0.0 0",
            P7 = "P7 NL 127.0.0.1 udp 1195 0.0.0.0 0", P8 = "P8 JP 127.0.0.1 udp 1196 0.0.0.0 0";

    /**
     * The application's own preferences, shared with SplashActivity, so values written here are
     * what the activity reads.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Before
    public void setUp() throws Exception {
        // Static flags from an earlier test would otherwise skip the config load or suppress the
        // maintenance and connection dialogs.
        SplashActivity.configLoaded = false;
        SplashActivity.remoteConfigApplied = false;
        SplashActivity.maintenanceShown = false;
        SplashActivity.connectionDialogShown = false;
        SplashActivity.userCountryCode = "";
        SplashActivity.countrySource = "";
        SplashActivity.apiToken = "";
        // Most tests assume a regular server; resolveServer records its outcomes under different
        // keys for VIP.
        ProfileListFragment.regularServer = true;
        MainActivity.statusMessage = "Not connected";
        AppHost.startServers();
        prefs = ICSOpenVPNApplication.preferences;
        editor = ICSOpenVPNApplication.editor;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopServers();
    }

    /**
     * Binds an ephemeral port and closes it, leaving a port with no listener; pointing api_ip at
     * it makes the API unreachable.
     */
    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The remote config as fetchRemoteConfig would have stored it, and the given stored values. */
    void stored(boolean protoRequest, String... keyValues) {
        // Config values go in first, so the key-value pairs written after them override any key
        // that appears in both.
        for (Map.Entry<String, String> e : AppHost.api.config.entrySet()) editor.putString(e.getKey(), e.getValue());
        editor.putBoolean("proto_request", protoRequest);
        // keyValues is read in pairs of key then value, so an odd count would run past the end.
        for (int i = 0; i < keyValues.length; i += 2) editor.putString(keyValues[i], keyValues[i + 1]);
        editor.commit();
        // The API protocol list is set directly, as fetchRemoteConfig would have done, since these
        // tests skip it.
        SplashActivity.apiProtos = AppHost.api.config.get("api_proto").split(",");
    }

    void moreServers() {
        // Adds lines behind keys 1, 3, 7 and 8 next to the existing key 5, so each protocol can be
        // fetched.
        AppHost.api.servers.put("1", P1);
        AppHost.api.servers.put("3", P3);
        AppHost.api.servers.put("7", P7);
        AppHost.api.servers.put("8", P8);
    }

    static AlertDialog waitForDialog() {
        // Waits up to ten seconds for any alert dialog to appear.
        assertTrue("no dialog", AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String button(AlertDialog dialog, int which) {
        // null for a hidden button lets a test assert that a dialog has no such button.
        return dialog.getButton(which).getVisibility() == View.VISIBLE ? dialog.getButton(which).getText().toString() : null;
    }

    // Checks pass, device info and remote config stored, country and protocol set, MainActivity after loading_time.
    @Test
    public void splashStartOpensMainAfterLoadingTime() {
        // Without the Play install the start is refused with a dialog, as the last test shows.
        AppHost.installFromPlay();
        AppHost.api.config.put("defult_proto_sdk_list", "/" + Build.VERSION.SDK_INT);
        AppHost.api.config.put("defult_proto_list", "3/7");
        AppHost.api.config.put("black_proto_list", "1");
        // The stored loading_time of 2000 is the delay checked below; the fetched config then
        // replaces it with "1000".
        editor.putString("loading_time", "2000").putString("currentProto", "P1").commit();
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000));
        // MainActivity must not be started before the stored loading time has passed.
        assertTrue(SystemClock.uptimeMillis() - start >= 2000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertEquals(Build.MODEL, prefs.getString("device", null));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), prefs.getString("os", null));
        assertEquals("3.1.08", prefs.getString("app_version", null));
        assertEquals("1000", prefs.getString("loading_time", null));
        assertEquals(AppHost.api.config.get("api_ip"), prefs.getString("api_ip", null));
        assertEquals("servers", prefs.getString("serverKey", null));
        assertEquals("3", prefs.getString("location_API_hit_days", null));
        assertEquals("gl", prefs.getString("CountryCode", null));
        assertEquals("API", SplashActivity.countrySource);
        // With these default, SDK and blacklist settings the stored default protocol is "7".
        assertEquals("7", prefs.getString("defultProtocol", null));
        // the blacklisted P1 was dropped, so the server chose P5
        assertEquals("P5", prefs.getString("currentProto", null));
        // The fetched line is stored with a trailing space, and udpMode becomes "true" for it.
        assertEquals(AppHost.api.servers.get("5") + " ", prefs.getString("serverIPUDP", null));
        assertEquals("true", prefs.getString("udpMode", null));
    }

    // No location API in the config: the country comes from the SIM and the start goes on.
    @Test
    public void noLocationApiTakesSimCountryAndOpensMain() {
        AppHost.installFromPlay();
        // An empty locationAPI makes the activity take the country from the SIM instead of the
        // location API.
        AppHost.api.config.put("locationAPI", "");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Sim", SplashActivity.countrySource);
    }

    // In-app update on (from an earlier run's config): with no Play Store the update check fails and the start goes on.
    @Test
    public void inAppUpdateFailureStillOpensMain() {
        AppHost.installFromPlay();
        // The in-app update flag is read from the preferences, so it is set before the activity
        // starts.
        editor.putString("inAppUpdateEnable", "true").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    // A new install sends the generic request; the chosen line, protocol and UDP mode are stored.
    @Test
    public void selectProtocolStoresServerChosenByApi() {
        // A successful fetch clears the recorded failures, so the old values turn into "".
        stored(true, "apiExceptionR", "old", "gitExceptionR", "old");
        Robolectric.buildActivity(SplashActivity.class).get().selectProtocol();
        assertEquals(AppHost.api.servers.get("5") + " ", prefs.getString("serverIPUDP", null));
        assertEquals("P5", prefs.getString("currentProto", null));
        assertEquals("P5", SplashActivity.currentProto);
        assertEquals("true", prefs.getString("udpMode", null));
        assertEquals("", prefs.getString("apiExceptionR", null));
        assertEquals("", prefs.getString("gitExceptionR", null));
    }

    // resolveServer: API answer, then reserve JSON, then a random failover IP, each outcome recorded.
    @Test
    public void resolveServerFallsBackAndRecordsOutcomes() throws Exception {
        // VIP mode, so outcomes are recorded under apiException and gitException without the R
        // suffix.
        ProfileListFragment.regularServer = false;
        stored(true, "apiException", "old", "gitException", "old");
        String reserve = AppHost.api.url + "reserve/5", lines[] = AppHost.api.servers.get("5").split("\n");
        // With the API up, the whole server text behind key 5 comes back with a trailing space and
        // both failure keys are cleared.
        assertEquals(AppHost.api.servers.get("5") + " ", SplashActivity.resolveServer("5", reserve, "127.0.0.1", ""));
        assertEquals("", prefs.getString("apiException", null));
        assertEquals("", prefs.getString("gitException", null));

        // API down: one entry of the reserve JSON's serverKey list
        editor.putString("api_ip", "127.0.0.1:" + closedPort()).commit();
        assertTrue(Arrays.asList(lines).contains(SplashActivity.resolveServer("5", reserve, "127.0.0.1", "")));
        assertNotEquals("", prefs.getString("apiException", ""));

        // reserve JSON without the serverKey field: a pick from the "/"-separated failover list
        editor.putString("serverKey", "missing").commit();
        // The failover pick is random, so several calls check that every result is one of the two
        // addresses.
        for (int i = 0; i < 5; i++) {
            String ip = SplashActivity.resolveServer("5", reserve, "127.0.0.1/localhost", "");
            assertTrue(ip, ip.equals("127.0.0.1") || ip.equals("localhost"));
        }
        assertTrue(prefs.getString("gitException", "").contains("missing"));

        // a regular server records under the R keys
        ProfileListFragment.regularServer = true;
        editor.putString("apiException", "kept").putString("gitException", "kept").commit();
        // With the API down and no serverKey in the reserve file, the single failover address is
        // returned and both failures go to the R keys, leaving the non-R values as "kept".
        assertEquals("127.0.0.1", SplashActivity.resolveServer("5", reserve, "127.0.0.1", ""));
        assertNotEquals("", prefs.getString("apiExceptionR", ""));
        assertTrue(prefs.getString("gitExceptionR", "").contains("missing"));
        assertEquals("kept", prefs.getString("apiException", null));
        assertEquals("kept", prefs.getString("gitException", null));
    }

    // selectProtocol with a stored protocol: a filled slot is reused.
    @Test
    public void selectProtocolReusesStoredSlots() {
        // With proto_request on and a stored protocol, a filled slot is kept as it is: P1 uses
        // serverIPSS and turns udpMode off, P3 uses serverIPSSH, and P5 uses serverIPUDP.
        moreServers();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        stored(true, "currentProto", "P1", "serverIPSS", "P1 kept", "udpMode", "true");
        splash.selectProtocol();
        assertEquals("P1 kept", prefs.getString("serverIPSS", null));
        assertEquals("false", prefs.getString("udpMode", null));

        stored(true, "currentProto", "P3", "serverIPSSH", "P3 kept");
        splash.selectProtocol();
        assertEquals("P3 kept", prefs.getString("serverIPSSH", null));

        stored(true, "currentProto", "P5", "serverIPUDP", "P5 kept");
        splash.selectProtocol();
        assertEquals("P5 kept", prefs.getString("serverIPUDP", null));
        // The static currentProto follows the reused slot's protocol.
        assertEquals("P5", SplashActivity.currentProto);
    }

    // selectProtocol with a stored protocol: an empty slot, or a UDP line of another protocol, is refetched.
    @Test
    public void selectProtocolRefetchesEmptyOrOtherSlot() throws Exception {
        moreServers();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        // Empty slots are refetched, and each fetched line is stored with a trailing space.
        stored(true, "currentProto", "P1", "serverIPSS", "", "udpMode", "true");
        splash.selectProtocol();
        assertEquals(P1 + " ", prefs.getString("serverIPSS", null));
        assertEquals("false", prefs.getString("udpMode", null));

        stored(true, "currentProto", "P3", "serverIPSSH", "", "udpMode", "true");
        splash.selectProtocol();
        assertEquals(P3 + " ", prefs.getString("serverIPSSH", null));
        assertEquals("false", prefs.getString("udpMode", null));

        // serverIPUDP holding a P5 line does not count as filled for P7, so the slot is refetched
        // and udpMode turns on.
        stored(true, "currentProto", "P7", "serverIPUDP", "P5 kept", "udpMode", "false");
        splash.selectProtocol();
        assertEquals(P7 + " ", prefs.getString("serverIPUDP", null));
        assertEquals("true", prefs.getString("udpMode", null));

        // API down: P8's reserve file (fourth of the list) answers, and its success clears gitExceptionR
        stored(true, "currentProto", "P8", "serverIPUDP", "P5 kept", "api_ip", "127.0.0.1:" + closedPort(),
                "gitExceptionR", "old");
        splash.selectProtocol();
        // A line taken from the reserve file is stored without the trailing space that an API
        // answer gets.
        assertEquals(P8, prefs.getString("serverIPUDP", null));
        assertEquals("", prefs.getString("gitExceptionR", null));
        assertNotEquals("", prefs.getString("apiExceptionR", ""));
    }

    // New install: a P3-tagged reply goes to the SSH slot; a bare failover address counts as P1.
    @Test
    public void selectProtocolNewInstallStoresByReplyTag() throws Exception {
        // Only the P3 and P7 lines are served, so a generic request gets a reply whose tag, not
        // the stored protocol, decides the slot.
        AppHost.api.servers.clear();
        AppHost.api.servers.put("3", P3);
        AppHost.api.servers.put("5", P7);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        stored(true, "currentProto", "", "udpMode", "true");
        splash.selectProtocol();
        assertEquals(P3 + " ", prefs.getString("serverIPSSH", null));
        assertEquals("P3", prefs.getString("currentProto", null));
        assertEquals("false", prefs.getString("udpMode", null));

        // With the API down and an unused failover file name, the bare failover address is stored
        // in serverIPSS as P1 with udpMode off.
        stored(true, "currentProto", "", "api_ip", "127.0.0.1:" + closedPort(), "defult_failover_git_filename", "none",
                "udpMode", "true");
        splash.selectProtocol();
        assertEquals("127.0.0.1", prefs.getString("serverIPSS", null));
        assertEquals("P1", prefs.getString("currentProto", null));
        assertEquals("false", prefs.getString("udpMode", null));
    }

    // proto_request off: defultProtocol picks the slot and the stored currentProto.
    @Test
    public void selectProtocolWithoutProtoRequestUsesDefaultProtocol() {
        moreServers();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        // With proto_request off, defultProtocol wins over the stored currentProto P5: protocol 1
        // fills serverIPSS with the P1 line.
        stored(false, "defultProtocol", "1", "currentProto", "P5", "udpMode", "true");
        splash.selectProtocol();
        assertEquals(P1 + " ", prefs.getString("serverIPSS", null));
        assertEquals("P1", prefs.getString("currentProto", null));
        assertEquals("false", prefs.getString("udpMode", null));

        stored(false, "defultProtocol", "3", "serverIPSSH", "");
        splash.selectProtocol();
        assertEquals(P3 + " ", prefs.getString("serverIPSSH", null));
        assertEquals("P3", prefs.getString("currentProto", null));

        // A P5 line does not fill the UDP slot for P7, so it is refetched and udpMode turns on.
        stored(false, "defultProtocol", "7", "serverIPUDP", "P5 kept");
        splash.selectProtocol();
        assertEquals(P7 + " ", prefs.getString("serverIPUDP", null));
        assertEquals("P7", prefs.getString("currentProto", null));
        assertEquals("true", prefs.getString("udpMode", null));

        // A P8 line already in the slot is reused; the static currentProto becomes P8 but the
        // stored one stays P7 from the previous call, so reuse writes no currentProto.
        stored(false, "defultProtocol", "8", "serverIPUDP", "P8 kept");
        splash.selectProtocol();
        assertEquals("P8 kept", prefs.getString("serverIPUDP", null));
        assertEquals("P8", SplashActivity.currentProto);
        assertEquals("P7", prefs.getString("currentProto", null));
    }

    // Maintenance mode: the message with Exit, and no MainActivity.
    @Test
    public void maintenanceDialogStopsStart() {
        AppHost.installFromPlay();
        AppHost.api.config.put("maintenanceMode", "true");
        AppHost.api.config.put("maintenanceMessage", "Back soon");
        // The 1500 ms idle below is longer than this loading_time, so a MainActivity launch would
        // already have shown up.
        editor.putString("loading_time", "1000").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = waitForDialog();
        assertEquals("Back soon", shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", button(dialog, AlertDialog.BUTTON_POSITIVE));
        assertTrue(SplashActivity.maintenanceShown);
        AppHost.idle(1500);
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void blockedCountryDialogOnceCountryIsKnown() {
        // The location API answers "gl", which the config blocks: the region dialog, and the
        // stored code that refuses later launches.
        AppHost.installFromPlay();
        // The blocked list "xx,GL" matches the lower-case "gl" from the location API, so the match
        // ignores case; the stored code is what later launches refuse on.
        AppHost.api.config.put("blockedCountries", "xx,GL");
        Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = waitForDialog();
        assertEquals("Service is unavailable in your region", shadowOf(dialog).getMessage().toString());
        assertEquals("gl", ICSOpenVPNApplication.preferences.getString("blockedCountryCode", ""));
    }

    // No network: "check your internet connection" with Try Again, which continues once online.
    @Test
    public void noNetworkDialogTryAgainContinues() {
        AppHost.installFromPlay();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected active network makes the start stop at the connection dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        editor.putString("loading_time", "1000").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = waitForDialog();
        assertEquals("Please check your internet connection", shadowOf(dialog).getMessage().toString());
        assertEquals("Try Again", button(dialog, AlertDialog.BUTTON_POSITIVE));
        // Idling past the 1000 ms loading time shows that nothing starts while offline.
        AppHost.idle(1500);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Back online, Try Again resumes the flow through to MainActivity.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    // onCreate refusals: not from Play or no Play services -> "Failed!" with Close and Reinstall; stored blocked region -> Close only.
    @Test
    public void refusalsShowDialogAndSkipTheStart() {
        Context app = RuntimeEnvironment.getApplication();
        // With no installer package set the start is refused with "Failed!", Close and Reinstall.
        Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Failed!", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("reinstalled from the Google Play Store"));
        assertEquals("Close", button(dialog, AlertDialog.BUTTON_POSITIVE));
        assertEquals("Reinstall", button(dialog, AlertDialog.BUTTON_NEGATIVE));

        // An installer of com.android.vending alone still gives "Failed!" with Reinstall;
        // assigning inside assertNotEquals checks that a new dialog replaced the previous one.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotEquals(dialog, dialog = ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Failed!", shadowOf(dialog).getTitle().toString());
        assertEquals("Reinstall", button(dialog, AlertDialog.BUTTON_NEGATIVE));

        AppHost.installFromPlay();
        // A stored blocked country refuses even a Play install, with "Not supported!" and Close
        // only.
        editor.putString("blockedCountryCode", "gl").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotEquals(dialog, dialog = ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Not supported!", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("not available in your region"));
        assertEquals("Close", button(dialog, AlertDialog.BUTTON_POSITIVE));
        assertNull(button(dialog, AlertDialog.BUTTON_NEGATIVE));
        // no refusal starts the flow
        assertFalse(prefs.contains("app_version"));
        AppHost.idle(300);
        assertFalse(prefs.contains("api_ip"));
    }
}
