/*
 * startConnection replaces any running worker thread, and binding gives IVpnService callers
 * stopVPN. The worker field is the token for the current run. report and the two locked checks in
 * runConnection compare it with the running thread, so a stopped or replaced run sends no more
 * states and does not register tunnels.
 */
package com.zalvedor.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import resources.VpnProfile;
import tunnel.TunnelStandIn;

/**
 * Runs one profile's connection on a worker thread and reports its states through VpnStatus:
 * WAIT, then CONNECTED while the tunnel is up, and RECONNECTING before each retry until stopVPN
 * ends it with NOPROCESS.
 */
public class OpenVPNService extends Service {

    /**
     * This is written only while holding the service lock. Set it to null, or to another thread,
     * and the old run stops at its next check.
     */
    private Thread worker;
    /**
     * The attempt is kept here so endWorker can close it from another thread.
     */
    private TunnelStandIn tunnel;

    private final IVpnService.Stub binder = new IVpnService.Stub() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            stopConnection();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a UUID with no profile, starts nothing.
        if (intent != null) {
            VpnProfile profile = ProfileManager.getProfileByUuid(this, intent.getStringExtra("com.zalvedor.profileUUID"));
            if (profile != null) {
                startConnection(profile);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopConnection();
        super.onDestroy();
    }

    private synchronized void startConnection(final VpnProfile profile) {
        // The old run is ended first, so at most one worker is current.
        endWorker();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(profile);
            }
        });
        worker.start();
    }

    private synchronized void stopConnection() {
        endWorker();
        // NOPROCESS is sent after worker is cleared, so the old thread's later report calls return
        // false and cannot overwrite it.
        VpnStatus.updateState("NOPROCESS", "");
    }

    private void endWorker() {
        if (worker != null) {
            // The interrupt breaks the 2000 ms sleep, and clearing the field makes the old
            // thread's identity checks fail.
            worker.interrupt();
            worker = null;
        }
        if (tunnel != null) {
            tunnel.close();
            tunnel = null;
        }
    }

    private void runConnection(VpnProfile profile) {
        Thread self = Thread.currentThread();
        if (!report(self, "WAIT")) {
            return;
        }
        while (true) {
            TunnelStandIn attempt = new TunnelStandIn();
            synchronized (this) {
                // A stop between creating the attempt and this check makes the run quit before it
                // registers the attempt.
                if (worker != self) {
                    return;
                }
                tunnel = attempt;
            }
            if (attempt.open(profile.serverName, profile.serverPort)) {
                synchronized (this) {
                    if (worker != self) {
                        return;
                    }
                    // The saved profile and the CONNECTED state are set under the lock, so a
                    // concurrent stop cannot come between them.
                    ProfileManager.setConnectedProfile(this, profile);
                    VpnStatus.updateState("CONNECTED", "");
                }
                attempt.waitUntilDown();
            }
            // The attempt is closed on both outcomes, whether the open failed or the tunnel went
            // down.
            attempt.close();
            if (!report(self, "RECONNECTING")) {
                return;
            }
            try {
                // This pauses 2000 ms between retries. An interrupt from endWorker ends the run.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Reports the state only while self is still the current worker, so nothing follows a stop.
     */
    private synchronized boolean report(Thread self, String state) {
        if (worker != self) {
            return false;
        }
        VpnStatus.updateState(state, "");
        return true;
    }
}
