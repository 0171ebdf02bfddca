/*
 * Tests the free-time buttons and the SSH port forward of MainActivity under Robolectric. The
 * first test starts the app through AppHost and confirms each free-time button's dialog. It then
 * checks the added time and the button cooldown, connects, and lets the counter run out. The
 * second test runs an in-process SSH server, forwards through a free local port, and checks that a
 * refused SSH port gives 0.
 */
package com.zalvedor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvedor.R;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ads.FreeTimeCounter;
import app.profile.ProfileListFragment;
import support.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FreeTimeAndTunnelTest {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Clicks the free-time button, checks its dialog and confirms it with OK. */
    private static void confirm(Button button, String hour, String message) {
        // The latest dialog is taken as the one this click opened, so no other dialog may open in
        // between.
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(hour, text(dialog, R.id.hourText));
        assertEquals(message, text(dialog, R.id.hour_message));
        dialog.findViewById(R.id.buttonOk).performClick();
        // Idling runs the OK handler and the dismissal on the main looper before the check that
        // the dialog closed.
        AppHost.idle(100);
        assertFalse(dialog.isShowing());
    }

    // +2h (rewarded) and +1h (interstitial) add time with a countdown; Connected shows the notice
    @Test
    public void freeTimeButtonsAddTimeAndConnectShowsNotice() throws Exception {
        // These key/value pairs are added to AppHost's remote config; freetimeInitialDuration
        // there is 3600000, which the check below expects.
        ActivityController<MainActivity> main = AppHost.startApp("google_interstitial_ad_id", "interstitial-unit",
                "freetimeInterstitialAdList", "google", "freetimeInterstitialAdProtoList", "5");
        Button two = main.get().findViewById(R.id.get2Hours);
        Button one = main.get().findViewById(R.id.get1Hour);
        assertEquals("+2 hours", two.getText().toString());
        assertEquals("+1 hour", one.getText().toString());
        assertEquals(3600000, FreeTimeCounter.remainingMs);

        // The 2-hour button adds 7200000 ms to the starting 3600000, giving 10800000, shown as
        // 03:00:00.
        confirm(two, "+2 hours", "Watch an ad for 2 hours");
        assertEquals("2 hours added successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(10800000, FreeTimeCounter.remainingMs);
        assertEquals("03:00:00", MainActivity.freeTimeText.getText().toString());
        // After use the button shows a seconds countdown and ignores clicks; freetimeAdInterval is
        // 10000 ms, so idling 11 s ends it and restores the label.
        assertTrue(two.getText().toString().matches("\\d+s"));
        assertFalse(two.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("+2 hours", two.getText().toString());
        assertTrue(two.isClickable());

        // Adding 3600000 to 10800000 gives 14400000, shown as 04:00:00.
        confirm(one, "+1 hour", "Watch an ad for 1 hour");
        assertEquals("1 hour added successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("04:00:00", MainActivity.freeTimeText.getText().toString());
        assertFalse(one.isClickable());

        ProfileListFragment.instance.connectButton.performClick();
        // Polls up to 150 times, about 15 s, handing the click's LaunchVPN activity and service
        // starts to AppHost until the status reads Connected.
        for (int i = 0; i < 150 && !MainActivity.statusView.getText().toString().equals("Connected"); i++) {
            AppHost.idle(100);
            AppHost.runStarted(main);
        }
        // The remaining 4 hours are 240 minutes.
        assertTrue(ShadowToast.showedToast("After 240 minutes VPN will be disconnected automatically."));
        assertEquals(View.VISIBLE, MainActivity.freeTimeLayout.getVisibility());
        // the counter runs down while connected and disconnects when it reaches zero
        FreeTimeCounter.remainingMs = 3000;
        assertTrue(AppHost.waitFor(() -> MainActivity.statusView.getText().toString().equals("Not connected"), 8000));
        assertEquals("00:00:00", MainActivity.freeTimeText.getText().toString());
    }

    // forwardPort opens a JSch local port forward through the SSH server; a refused server gives 0
    @Test
    public void forwardPortOpensTunnelOnFreePort() throws Exception {
        // The server binds an ephemeral loopback port, accepts any password for user ovpn and
        // allows all forwarding.
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("sshd").resolve("host.ser")));
        sshd.setPasswordAuthenticator((user, password, session) -> "ovpn".equals(user));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        int closedPort;
        // Opening and closing a socket yields a port with nothing listening, used later to make
        // the SSH connection fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
            MainActivity.sshHost = "127.0.0.1";
            MainActivity.sshPortA = String.valueOf(sshd.getPort());
            int port = 10000;
            // Tries ports from 10000 upward until findFreePort leaves a non-empty freePort.
            do {
                MainActivity.findFreePort(port++);
            } while (MainActivity.freePort.isEmpty());
            int local = Integer.parseInt(MainActivity.freePort);
            // On success forwardPort returns the local port it bound, and a plain socket can
            // connect to it.
            assertEquals(local, activity.forwardPort(443, local));
            try (Socket socket = new Socket("127.0.0.1", local)) {
                assertTrue(socket.isConnected());
            }
            // With the tunnel listening on local, the same port no longer counts as free.
            MainActivity.findFreePort(local);
            assertEquals("", MainActivity.freePort);

            MainActivity.sshPortA = String.valueOf(closedPort);
            // The refused SSH port makes forwardPort return 0; local + 1 avoids the port the
            // tunnel holds.
            assertEquals(0, activity.forwardPort(443, local + 1));
        } finally {
            // The finally block clears sshHost and stops the server even when an assertion fails.
            MainActivity.sshHost = "";
            sshd.stop(true);
        }
    }
}
