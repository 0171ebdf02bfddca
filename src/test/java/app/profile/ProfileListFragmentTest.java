/*
 * Robolectric tests that drive ProfileListFragment inside a live MainActivity opened by
 * MainActivityTest.openMain, with AppHost standing in for the VPN service and API. The fragment is
 * reached through its static instance, and several of its static flags are reset before each test
 * because static fields outlive a single test method. Helpers read the list adapter, feed editor
 * results to onActivityResult, click dialog buttons and then let AppHost run posted work, so each
 * assertion sees the state after the UI has settled. The tests cover VIP switching through an ad,
 * escalation of RECONNECTING reports, profile duplicate, remove and import, retry counting, name
 * ordering, and the add dialog's name check.
 */
package app.profile;

import static com.zalvedor.activities.MainActivityTest.background;
import static com.zalvedor.activities.MainActivityTest.launched;
import static com.zalvedor.activities.MainActivityTest.prefs;
import static com.zalvedor.activities.MainActivityTest.status;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvedor.R;
import com.zalvedor.activities.ConfigConverter;
import com.zalvedor.activities.FileSelect;
import com.zalvedor.activities.MainActivity;
import com.zalvedor.activities.MainActivityTest;
import com.zalvedor.activities.VPNPreferences;
import com.zalvedor.core.ProfileManager;
import com.zalvedor.core.VpnStatus;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import resources.VpnProfile;
import support.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ProfileListFragmentTest {
    /**
     * Controller of the activity opened in setUp; tests read the started-activity queue and
     * preferences through it.
     */
    ActivityController<MainActivity> main;
    /**
     * Must be read after openMain, because ProfileListFragment.instance is only set once the
     * activity has created the fragment.
     */
    ProfileListFragment list;

    @Before
    public void setUp() throws Exception {
        // A VIP failure or a disconnect left set by an earlier test would otherwise change how the
        // connect button and retryConnect behave here.
        ProfileListFragment.vipFailed = ProfileListFragment.useVipFallback = ProfileListFragment.disconnecting = false;
        main = MainActivityTest.openMain();
        list = ProfileListFragment.instance;
    }

    @After
    public void tearDown() {
        // Destroys the host service so the next test's openMain starts against a fresh service.
        AppHost.service.onDestroy();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        // Uses each item's toString, so the list is the names in adapter order; for the profiles
        // below that is, for example, "Copy of P5" before "P5".
        for (int i = 0; i < list.getListAdapter().getCount(); i++) names.add(list.getListAdapter().getItem(i).toString());
        return names;
    }

    VpnProfile item(int position) {
        // The cast holds because the adapter serves VpnProfile items.
        return (VpnProfile) list.getListAdapter().getItem(position);
    }

    /** The editor asks to duplicate the profile: the add dialog opens prefilled. */
    AlertDialog duplicateDialog(VpnProfile profile) {
        // Request code 92 with result 2 and a profile UUID extra is the editor's duplicate
        // request; the fragment answers by showing an alert dialog, which is taken as the latest
        // one.
        list.onActivityResult(92, 2, new Intent().putExtra("com.zalvedor.profileUUID", profile.getUuid().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Lets work posted by the click run before the caller asserts on its effects.
        AppHost.idle(10);
    }

    Intent nextStarted() {
        // Peeks without removing, so AppHost.runStarted can still take the same intent afterwards.
        return shadowOf(main.get()).peekNextStartedActivity();
    }

    void report(String... states) {
        // Each state is reported with an empty message, level 0 and null extras, which is enough
        // for the counting in onStatusChanged.
        for (String state : states) list.onStatusChanged(state, "", 0, null, null);
    }

    /** Taps OK in the VIP ad dialog and plays the host until the VPN is connected again. */
    String watchAdAndConnect() {
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.findViewById(R.id.buttonOk).performClick();
        // Waits up to ten seconds for the host to bring the status to "Connected"; the dialog must
        // be gone by then.
        assertTrue(MainActivityTest.runUntil(main, () -> status().equals("Connected"), 10000));
        assertFalse(ad.isShowing());
        // The name of the profile saved as lastConnectedProfile in the VPNList preferences, which
        // is the server the reward connected to.
        return ProfileManager.getProfileByUuid(main.get(), main.get().getSharedPreferences("VPNList", 0).getString("lastConnectedProfile", "")).name;
    }

    // On Regular the type button offers the ad; its reward switches to VIP and connects there
    @Test
    public void serverTypeButtonWatchesAdForVipAndSwitchesBack() throws Exception {
        // No VIP server list is stored before the first switch, so anything found later came from
        // the ad reward.
        assertEquals("", prefs().getString("serverIPUDPVIP", ""));
        // While on Regular the first click only offers the ad; the type text still reads Regular
        // until the reward is granted.
        MainActivity.serverSelectionButton.performClick();
        assertEquals("Server Type : Regular", MainActivity.serverTypeView.getText().toString());
        String server = watchAdAndConnect();
        assertEquals("Server Type : VIP", MainActivity.serverTypeView.getText().toString());
        assertEquals(main.get().getColor(R.color.vipMode), MainActivity.serverTypeView.getCurrentTextColor());
        assertEquals(R.drawable.regular_server, background(MainActivity.serverSelectionButton));
        String vip = prefs().getString("serverIPUDPVIP", "");
        // Entries in the stored VIP list end with a space, so "name " matches a whole server name
        // rather than a prefix of a longer one.
        assertTrue(vip.contains(server + " "));
        // apiData mirrors whichever server list is active, here the VIP one.
        assertEquals(vip, prefs().getString("apiData", ""));

        // Connect while connected disconnects; a second press in VIP mode asks for the ad again
        // before connecting.
        list.connectButton.performClick();
        AppHost.idle(100);
        assertEquals("Not connected", status());
        list.connectButton.performClick();
        assertTrue(vip.contains(watchAdAndConnect() + " "));

        // Switching back needs no ad: the text and button reverse, apiData returns to the regular
        // list and serverChanged is raised.
        MainActivity.serverSelectionButton.performClick();
        assertEquals("Server Type : Regular", MainActivity.serverTypeView.getText().toString());
        assertEquals(R.drawable.vip_server, background(MainActivity.serverSelectionButton));
        assertEquals(prefs().getString("serverIPUDP", "-"), prefs().getString("apiData", ""));
        assertTrue(ProfileListFragment.serverChanged);
    }

    // The third RECONNECTING stops the VPN and offers Try Again; the next one refetches the config
    @Test
    public void thirdReconnectingOffersRetryThenRefetchesConfig() throws Exception {
        // The fragment must have its service before status updates can stop the VPN.
        assertTrue(AppHost.waitFor(() -> ProfileListFragment.vpnService != null, 3000));
        String servers = AppHost.api.servers.get("5");
        // Adds a P5-NL line to the server list behind key "5", so a refetch can be told apart from
        // the stored config.
        AppHost.api.servers.put("5", servers + "\nP5-NL NL 127.0.0.1 tcp 1 0.0.0.0 0");
        try {
            // Three RECONNECTING reports are the threshold that stops the VPN (NOPROCESS) with the
            // cause "statusChecker" and shows the failure dialog.
            for (int i = 0; i < 3; i++) VpnStatus.updateState("RECONNECTING", "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Connection Failed!", ((TextView) dialog.findViewById(R.id.hourText)).getText().toString());
            Button retry = dialog.findViewById(R.id.buttonOk);
            assertEquals("Try Again", retry.getText().toString());
            assertEquals("Something went wrong, please try again...", ShadowToast.getTextOfLatestToast());
            assertEquals("NOPROCESS", VpnStatus.currentState);
            assertEquals("statusChecker", MainActivity.disconnectCause);
            retry.performClick();
            assertFalse(dialog.isShowing());
            // Try Again reconnects; the started-activity queue is cleared afterwards so the next
            // wait only sees a new launch.
            assertTrue(AppHost.waitFor(() -> launched(main.get()) != null, 5000));
            shadowOf(main.get()).clearNextStartedActivities();

            // A second round of three after a retry refetches the config instead of offering Try
            // Again, and the new line appears in serverIPUDP.
            for (int i = 0; i < 3; i++) VpnStatus.updateState("RECONNECTING", "");
            assertEquals("Updating config...", status());
            assertTrue(AppHost.waitFor(() -> launched(main.get()) != null, 10000));
            assertTrue(prefs().getString("serverIPUDP", "").contains("P5-NL"));
            assertFalse(list.checkingConnection);
        } finally {
            // Restored in finally so later tests see the original server list even when an
            // assertion fails.
            AppHost.api.servers.put("5", servers);
        }
    }

    // Sorted list, duplicate + edit (92), remove (1), import via FileSelect (43 -> 231) and a document (392)
    @Test
    public void profilesDuplicateEditRemoveAndImport() throws Exception {
        assertEquals(Arrays.asList("P5", "P5-FR"), names());
        VpnProfile p5 = item(0);
        AlertDialog dialog = duplicateDialog(p5);
        // The duplicate dialog is titled after the source profile and prefills "Copy of " plus its
        // name.
        assertEquals("Duplicate profile: P5", shadowOf(dialog).getTitle().toString());
        assertEquals("Copy of P5", ((EditText) shadowOf(dialog).getView()).getText().toString());
        // Confirming creates the copy and opens VPNPreferences with the copy's UUID; the copy
        // keeps the source's server port and is saved in the vpnlist set.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent edit = nextStarted();
        assertEquals(VPNPreferences.class.getName(), edit.getComponent().getClassName());
        String copyUuid = edit.getStringExtra("com.zalvedor.profileUUID");
        AppHost.runStarted(main);
        assertEquals(Arrays.asList("Copy of P5", "P5", "P5-FR"), names());
        assertEquals(copyUuid, item(0).getUuid().toString());
        assertEquals(p5.serverPort, item(0).serverPort);
        assertTrue(main.get().getSharedPreferences("VPNList", 0).getStringSet("vpnlist", null).contains(copyUuid));
        // Result code 1 from the editor removes the profile it was editing, here the copy.
        list.onActivityResult(92, 1, null);
        assertEquals(Arrays.asList("P5", "P5-FR"), names());

        // the server list gains an entry; Import in the dialog hands it over as a file
        ProfileListFragment.apiServerList = (String.join(" ", ProfileListFragment.apiServerList) + " Home NL 127.0.0.1 udp 1195 0.0.0.0 0").split(" ");
        // The neutral Import button goes through FileSelect and then a ConfigConverter import,
        // each run in turn by runStarted.
        click(duplicateDialog(p5), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(FileSelect.class.getName(), nextStarted().getComponent().getClassName());
        AppHost.runStarted(main);
        assertEquals(ConfigConverter.ACTION_IMPORT, nextStarted().getAction());
        AppHost.runStarted(main);
        assertEquals(Arrays.asList("P5", "P5-FR", "Home"), names());
        // The imported profile takes port 1195 from the added entry.
        assertEquals("1195", item(2).serverPort);

        File broken = new File(main.get().getCacheDir(), "Broken.ovpn");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("client\n");
        }
        // Request code 392 hands a picked document to the converter by its URI; a file with only
        // "client" in it adds no profile, so the count stays 3.
        list.onActivityResult(392, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        assertEquals(Uri.fromFile(broken), nextStarted().getData());
        AppHost.runStarted(main);
        assertEquals(3, names().size());
    }

    // retryConnect: regular passes at once; a first VIP attempt needs two increments, later ones one
    @Test
    public void retryConnectCountsIncrementsForVip() throws Exception {
        // On a regular server retryConnect disables the button and reconnects at once.
        list.retryConnect();
        assertFalse(list.connectButton.isClickable());
        assertTrue(AppHost.waitFor(() -> launched(main.get()) != null, 5000));

        // With VIP selected, connect shows the ad dialog, which the retry counting below has to
        // keep or dismiss.
        ProfileListFragment.regularServer = false;
        list.connectButton.setClickable(true);
        list.connectButton.performClick();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // At count 1 on a first VIP attempt nothing happens: the count is kept, the button stays
        // clickable and the ad stays up.
        list.retryCount = 1;
        list.retryConnect();
        assertEquals(1, list.retryCount);
        assertTrue(list.connectButton.isClickable() && ad.isShowing() && !ProfileListFragment.vipFailed);
        // At count 2 the count resets to 0, the button is disabled, the ad is dismissed and
        // vipFailed is set.
        list.retryCount = 2;
        list.retryConnect();
        assertEquals(0, list.retryCount);
        assertFalse(list.connectButton.isClickable() || ad.isShowing());
        assertTrue(ProfileListFragment.vipFailed);

        // Once vipFailed is set, count 0 still does nothing, while count 1 is enough to reset and
        // disable.
        list.connectButton.setClickable(true);
        list.retryConnect();
        assertTrue(list.connectButton.isClickable());
        list.retryCount = 1;
        list.retryConnect();
        assertEquals(0, list.retryCount);
        assertFalse(list.connectButton.isClickable());
    }

    // onStatusChanged: NOPROCESS, unknown states and ignored reports are not counted; CONNECTED clears
    @Test
    public void onlyCountedReconnectingEscalates() {
        // Two RECONNECTING reports are counted; NOPROCESS and an unknown state neither count nor
        // reset, and a report made while ignoreStatus is set is dropped.
        report("RECONNECTING", "RECONNECTING", "NOPROCESS", "SOMETHING");
        MainActivity.ignoreStatus = true;
        report("RECONNECTING");
        MainActivity.ignoreStatus = false;
        assertEquals(2, list.reconnectCount);
        assertEquals(0, list.failCount);
        // The third counted report moves one step into failCount, resets reconnectCount and shows
        // the dialog.
        report("RECONNECTING");
        assertEquals(1, list.failCount);
        assertEquals(0, list.reconnectCount);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // CONNECTED clears both counters, including the RECONNECTING just counted.
        report("RECONNECTING", "CONNECTED");
        assertEquals(0, list.reconnectCount);
        assertEquals(0, list.failCount);
    }

    // ProfileComparator: null profiles and names first, then case-sensitive by name
    @Test
    public void comparatorPutsNullsFirstAndIsCaseSensitive() {
        ProfileListFragment.ProfileComparator comparator = new ProfileListFragment.ProfileComparator();
        VpnProfile lower = new VpnProfile("a");
        VpnProfile upper = new VpnProfile("B");
        VpnProfile nameless = new VpnProfile(null);
        // null sorts before any profile, and a profile with a null name before any named one.
        assertEquals(0, comparator.compare(null, null));
        assertTrue(comparator.compare(null, nameless) < 0);
        assertTrue(comparator.compare(lower, null) > 0);
        assertTrue(comparator.compare(nameless, upper) < 0);
        assertTrue(comparator.compare(upper, nameless) > 0);
        // Case-sensitive comparison: "B" sorts before "a" because uppercase letters precede
        // lowercase.
        assertTrue(comparator.compare(upper, lower) < 0);
        assertEquals(0, comparator.compare(lower, new VpnProfile("a")));
    }

    // Add dialog: a name in use is refused with a toast; an empty name is new, so it is added
    @Test
    public void addDialogRefusesNameInUseAndTakesEmptyName() {
        // A name already held by another profile is refused with a toast, and neither the manager
        // nor the adapter gains a profile.
        AlertDialog dialog = duplicateDialog(item(0));
        ((EditText) shadowOf(dialog).getView()).setText("P5-FR");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please enter a unique profile name", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ProfileManager.getInstance(main.get()).getProfiles().size());
        assertEquals(2, names().size());

        // An empty name is not held by any profile, so it is accepted, stored under "" and opened
        // in the editor with its new UUID.
        dialog = duplicateDialog(item(0));
        ((EditText) shadowOf(dialog).getView()).setText("");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        VpnProfile empty = ProfileManager.getInstance(main.get()).getProfileByName("");
        assertNotNull(empty);
        assertEquals(Arrays.asList("P5", "P5-FR", ""), names());
        assertEquals(empty.getUuid().toString(), nextStarted().getStringExtra("com.zalvedor.profileUUID"));
    }
}
