/*
 * Drives the app's main VPN screen: it turns tunnel state callbacks into status text and
 * connect-button changes, and on each connect or disconnect edge it records times and traffic,
 * shows interstitial ads and runs a free-time counter. Each disconnect appends a JSON session
 * record to logFile.txt, which sendAnalytics later wraps, Base64-encodes and posts once enough
 * time has passed. For protocol P3 it finds a free local port from 10000 upward and opens an SSH
 * local forward before adding the server list page. Much of its state lives in public static
 * fields and the MyPrefsVPN preferences, which other screens also read.
 */
package com.zalvedor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.zalvedor.Ads.SplashActivity;
import com.zalvedor.R;
import com.zalvedor.core.ConnectionInfo;
import com.zalvedor.core.ICSOpenVPNApplication;
import com.zalvedor.core.NativeUtils;
import com.zalvedor.core.ProtocolHolder;
import com.zalvedor.core.VpnStatus;

import codec.Base64Encoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.ads.AdLoader;
import app.ads.AdManager;
import app.ads.FreeTimeCounter;

import app.profile.ProfileListFragment;

import org.json.JSONObject;

import com.zalvedor.views.SlidingTabs;
import com.zalvedor.views.TabPagerAdapter;

/**
 * Implements VpnStatus.StateListener so that onStateChanged receives each tunnel state, while
 * onLogMessage is left empty. Static helpers such as addFreeTime reach the UI only through
 * currentActivity, which onCreate points at the most recently created instance.
 */
public class MainActivity extends BaseActivity implements VpnStatus.StateListener {
    /**
     * Set from the active network in registerNetworkReceiver and refreshed by every connectivity
     * broadcast. It is true only when an active network exists and reports connected.
     */
    public static boolean networkConnected = false;
    private static final String TAG = MainActivity.class.getSimpleName();
    public static AdLoader adLoader;
    /**
     * Both fields point at the MyPrefsVPN store, and onCreate and every onStateChanged call
     * reassign them. The editor is one static object, so a commit from any method also writes
     * edits that another method queued and did not commit.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    /**
     * True while the server list page still has to be added to the pager. The page-adding
     * runnables clear it. onCreate and onStart set it again when the status is Connected, and
     * onDestroy always sets it.
     */
    public boolean needsListLoad = true;
    public static boolean adsLoading = true;
    private TabPagerAdapter pagerAdapter;
    public static boolean splashDone = false;
    public static boolean serviceStopping = false;
    public static boolean dialogShown = false;
    private ProgressBar progressBar;
    public static boolean notificationShown = false;
    boolean connectedOnce = false;

    static boolean tunnelReady = false;
    private ImageButton serverButton = null;
    public String protoType = "3";

    public static String errorCode = "0";
    String locationApi = "";
    int timeoutMs = 5000;
    static Handler handler;
    /**
     * Compared in sendLog against the gap since the last upload. onCreate replaces this initial
     * 2880 with the analytics_Time preference, whose default is 172800000, and elapsed measures
     * that gap in milliseconds.
     */
    public static int analyticsInterval = 60 * 24 * 2;
    public static int retryDelayMs = 1000 * 60 * 1;
    /**
     * Host for the SSH forward, taken from the token at index 2 of the space-separated serverIPSSH
     * line, with sshPortA taken from index 4. While it is empty, forwardPort resolves the server
     * again; exitApp clears it.
     */
    public static String sshHost = "";
    public static String serverUser = "";
    public static String sshPortA = "";
    public static String sshPortB = "";
    /**
     * Used by forwardPort only when both sshPortA and sshPortB are empty.
     */
    public static String defaultSshPort = "22";
    public static String sshTargetPort = "47945";
    /**
     * Holds the last port that findFreePort probed, as text, or an empty string when that port
     * could not be bound. Callers loop until it is non-empty and then read it from background
     * tasks.
     */
    public static String freePort = "";

    public static String platform = "android";
    public static String networkType = "";
    public static String lastIp = "";

    public static boolean exitRequested = false;
    BroadcastReceiver networkReceiver = null;
    public static String currentProto = "";
    static int installCount = 0;
    static boolean profileApplied = false;
    public static boolean exclusionTestEnabled = false;

    public static ImageButton serverSelectionButton = null;
    public static TextView serverTypeView = null;

    /**
     * Set when a connectivity broadcast reports no network, and not cleared anywhere in this
     * class. After the first loss, every later connected broadcast therefore reopens the P3
     * forward.
     */
    private boolean networkWasLost = false;
    public static boolean connecting = false;
    boolean firstLoadingAdPending = true;
    private ViewPager viewPager;

    private TextView settingsNameView = null;
    public static String defaultPin = "123456789";


    /**
     * Assigned in onCreate to the live activity, alongside currentActivity.
     */
    public static MainActivity instance = null;
    public static List<String> proxyHosts = new ArrayList<String>();
    public static String[] serverIps = {"203.0.113.10"};
    public static List<String> excludedApps = new ArrayList<String>();
    public static List<String> blockedApps = new ArrayList<String>();
    public static String[] fallbackServerIps = {"203.0.113.10"};

    public static String lastError = "";
    /**
     * While true, onStateChanged ignores ordinary states. It waits for a state equal to the
     * localized not_connected string, then clears this flag and resets the connect button.
     */
    public static Boolean pendingDisconnect = false;
    public static Boolean autoStartFlag = false;

    public static String disconnectCause = "";

    public static boolean configReady = false;
    public static boolean isRunning = false;
    public static String locationParams = "";
    public static boolean ignoreStatus = false;
    public static String autoConnectServer = "";
    public static long bannerDelayMs = 0;
    public static long bannerIntervalMs = 720000;

    public static Boolean adReady = false;

    /**
     * Initial free-time allowance given to a newly created FreeTimeCounter. onCreate reloads it
     * from freetimeInitialDuration when free time is enabled.
     */
    public static long freeTimeDurationMs = 3600000;
    public static long freeTimeIntervalMs = 720000;
    /**
     * Static so that it survives activity recreation. onCreate creates it only when it is null,
     * and addFreeTime and the connect and disconnect handlers stop, start and refresh it.
     */
    public static FreeTimeCounter freeTimeCounter;

    static Button oneHourButton;
    static Button twoHoursButton;
    public static TextView freeTimeText;
    public static RelativeLayout freeTimeLayout;
    public static LinearLayout bannerContainer;

    public static TextView statusTempView;
    public static TextView statusView;
    public static TextView expireView;
    /**
     * Both hold yyyy-MM-dd HH:mm:ss text from formatNow and are parsed back in onConnectionChanged
     * to get the session duration. Local Date variables there shadow these names, which is why
     * that code uses the MainActivity. qualifier.
     */
    public static String connectDate;
    public static String disconnectDate;
    public static int checkIntervalMs = 480000;
    public static boolean userDisconnected = false;
    public static long sessionStartMs = 0;
    public static long sessionEndMs = 0;
    public static long lastAdTimeMs = 0;
    public static long lastCheckMs = 0;
    static boolean restartPending = false;
    int retryCount = 0;
    boolean loadingShown = false;

    /**
     * Adds time earned from an ad to the free-time counter. Type 6 takes the first entries of
     * freetimeDuration and freetimeButtonText, and type 5 takes the second. Any other type adds 0
     * ms with an empty label but still restarts the timer and shows the toast. currentActivity
     * must be set because the toast is posted to it.
     */
    public static void addFreeTime(int adType) {
        String interfaceText = prefs.getString("freetimeButtonText", "2 hours, 1 hour");
        String duration = prefs.getString("freetimeDuration", "7200000,3600000");
        String[] interfaceTextArray = interfaceText.split(",");
        String[] durationArray = duration.split(",");
        long addedMs = 0;
        String text = "";

        if (adType == 6) {
            addedMs = Long.parseLong(durationArray[0]);
            text = interfaceTextArray[0];
        } else if (adType == 5) {
            addedMs = Long.parseLong(durationArray[1]);
            text = interfaceTextArray[1];
        }

        // Clamping first keeps an overrun counter from eating into the new time. For example, with
        // the defaults a type 5 reward on remainingMs -5000 first becomes 0 and then 3600000.
        if (FreeTimeCounter.remainingMs < 0) {
            FreeTimeCounter.remainingMs = 0;
        }

        FreeTimeCounter.remainingMs = FreeTimeCounter.remainingMs + addedMs;
        // The timer is stopped before the total changes and started again afterwards, so it counts
        // down from the new value.
        freeTimeCounter.stopTimer();
        String finalText = text;
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(currentActivity, finalText + " added successfully.", Toast.LENGTH_SHORT).show();
            }
        });
        freeTimeCounter.startTimer();
        freeTimeCounter.updateDisplay();
    }

    /**
     * Returns the current time as yyyy-MM-dd HH:mm:ss in the fixed GMT+6 zone, whatever the device
     * zone is. This is the pattern that the duration code parses. Any exception returns the
     * all-zero placeholder text.
     */
    String formatNow() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+6"));
            Calendar currentDate = Calendar.getInstance();
            return sdf.format(currentDate.getTime());
        } catch (Exception e) {
            return "0000-00-00 00:00:00";
        }
    }

    /**
     * Locks the button for freetimeAdInterval milliseconds and shows the whole seconds left. When
     * the time runs out it restores the "+label" text and makes the button clickable again. In
     * this class only onFinish makes it clickable, so a second tap cannot request another ad
     * before the wait ends.
     */
    void startCountdown(final Button button, String labelText) {
        button.setClickable(false);
        long adWaitDuration = Long.parseLong(prefs.getString("freetimeAdInterval", ""));
        new CountDownTimer(adWaitDuration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding one rounds up, so the label counts down to 1s rather than 0s. For
                // example, 29500 ms left gives 29500/1000 + 1 = 30s, and 400 ms gives 1s.
                long seconds = millisUntilFinished / 1000 + 1;
                button.setText(seconds + "s");
            }

            @Override
            public void onFinish() {
                button.setText("+" + labelText);
                button.setClickable(true);
            }
        }.start();
    }

    /**
     * Shows the loading interstitial, type 3, only when adReady is set and a loading unit is
     * configured. It first stores the show time in the device-zone MM/dd/yyyy format.
     */
    public void showLoadingAd() {
        if (adReady && AdManager.primaryLoadingUnit.length() > 0) {
            prefsEditor.putString("loading_ad_show_time", formatLocalTime());
            prefsEditor.commit();
            ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, AdManager.primaryLoadingUnit, 3, 0);
        }
    }

    public static boolean exitedFlag = true;
    public static String extraInfo = "";
    public static boolean enableFlag1 = true;
    public static boolean enableFlag2 = true;
    public static boolean enableFlag3 = true;
    public static boolean enableFlag4 = true;
    public static Activity currentActivity = null;
    public static boolean analyticsEnabled = false;
    public static String countryCode = "gl";
    public static boolean tunnelSetupFlag = false;
    public static boolean retryFlag = false;
    public static String country = "gl";

    /**
     * Receives every tunnel state and posts all view changes through
     * currentActivity.runOnUiThread. The first call in the process also checks whether the
     * preferences still say connected. If they do, the previous session ended without a logged
     * disconnect, so its record is rebuilt from the saved times and byte counts and sent with the
     * cause error.
     */
    @Override
    public void onStateChanged(final String state, String logmessage, int localizedResId, ConnectionInfo info, Intent intent) {
        prefs = getSharedPreferences("MyPrefsVPN", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // processedNoProcess is set before the state is examined. Only the first callback after
        // the process starts gets this recovery check, whatever state that callback carries.
        if (!processedNoProcess) {
            processedNoProcess = true;

            if (state == "NOPROCESS") {

                if (prefs.getString("status", "").equals("connected")) {

                    try {
                        SimpleDateFormat connectDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        // Missing keys fall back to the current time, which makes the duration 0
                        // seconds; a parse failure also gives 0.
                        Date connectDate = connectDateFormat.parse(prefs.getString("connect_date", formatNow()));
                        Date disconnectDate = connectDateFormat.parse(prefs.getString("disconnect_date", formatNow()));
                        durationSeconds = Long.toString(elapsed(connectDate, disconnectDate, TimeUnit.MILLISECONDS) / 1000);
                    } catch (Exception e) {
                        durationSeconds = "0";
                    }

                    // The byte totals stored under upload and download become whole kilobytes; for
                    // example, 2048000 bytes gives 2000.
                    uploadKb = Long.toString(prefs.getLong("upload", 0) / 1024);
                    downloadKb = Long.toString(prefs.getLong("download", 0) / 1024);
                    logSent = false;
                    disconnectCause = "error";
                    connectTime = prefs.getString("connect_time", formatNow());
                    disconnectTime = prefs.getString("disconnect_time", formatNow());
                    if (logSent == false) {
                        logSent = true;
                        // status is set to disconnected before sendLog runs, so the same stale
                        // session is not reported again on a later start.
                        prefsEditor.putString("status", "disconnected");
                        prefsEditor.commit();
                        sendLog();
                    }

                }
            }
        }
        // Skipped entirely when no activity has been created yet, so states that arrive before
        // onCreate change no views or flags.
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!state.equals("NOPROCESS")) {
                        if (state.equals("Exiting")) {
                            MainActivity.statusMessage = "Please Wait.";
                            MainActivity.connecting = false;
                        }
                        if (!pendingDisconnect) {
                            // A state with a known string resource updates the temporary label and
                            // statusMessage and marks connecting. A cancelled permission prompt
                            // resets the UI to not connected. Any other state keeps the previous
                            // statusMessage and shows Connecting.
                            if (VpnStatus.getStateResId(state) != R.string.unknown_state) {

                                statusTempView.setText(VpnStatus.getStateResId(state));
                                // The labels follow VpnStatus.currentState rather than the state
                                // argument, except for the connected check. Auth and config
                                // fetching show three dots, waiting shows two, and exiting and
                                // reconnecting show one. A label containing Disconnecting is never
                                // overwritten here.
                                if (!statusView.getText().toString().contains("Disconnecting")) {
                                    if (VpnStatus.getStateResId(VpnStatus.currentState) == R.string.state_auth) {
                                        statusView.setText("Connecting...");
                                    } else if (VpnStatus.getStateResId(VpnStatus.currentState) == R.string.state_get_config) {
                                        statusView.setText("Connecting...");
                                    } else if (VpnStatus.getStateResId(VpnStatus.currentState) == R.string.state_wait) {
                                        statusView.setText("Connecting..");
                                    } else if (VpnStatus.getStateResId(VpnStatus.currentState) == R.string.state_exiting) {
                                        statusView.setText("Connecting.");
                                    } else if (VpnStatus.getStateResId(VpnStatus.currentState) == com.zalvedor.R.string.state_reconnecting) {
                                        statusView.setText("Connecting.");

                                    } else if (VpnStatus.getStateResId(state) == R.string.state_connected) {
                                        statusView.setText(com.zalvedor.R.string.connected_state);

                                    }

                                }
                                statusMessage = statusTempView.getText().toString();
                                connecting = true;
                            } else if (state.equals("USER_VPN_PERMISSION_CANCELLED")) {

                                statusTempView.setText("Not connected");
                                statusView.setText(com.zalvedor.R.string.not_connected);
                                statusMessage = "Not connected";
                                if (ProfileListFragment.instance.connectButton != null) {
                                    ProfileListFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect));
                                }

                                connecting = false;
                                Toast.makeText(currentActivity, "VPN permission required to start vpn process.", Toast.LENGTH_SHORT).
                                        show();
                            } else {

                                statusTempView.setText(statusMessage);
                                statusView.setText("Connecting.");
                            }
                            // statusMessage now holds the label's resource text, so a Connected
                            // state also ends the connecting phase here.
                            if (statusMessage.equals("Connected")) {
                                connecting = false;
                                if (!statusView.getText().toString().contains("Disconnecting")) {
                                    statusView.setText(com.zalvedor.R.string.connected_state);
                                }

                            }
                        } else {
                            // The comparison is with the localized string, so a state whose name
                            // differs from that text leaves the disconnect pending.
                            if (state.equals(getString(R.string.not_connected))) {

                                pendingDisconnect = false;
                                connecting = false;
                                if (ProfileListFragment.instance.connectButton != null) {
                                    ProfileListFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect));
                                }
                            }
                        }
                    } else {
                        // A NOPROCESS state resets the screen to not connected, unless the status
                        // shows Please wait or Updating config; those labels stay visible through
                        // the gap.
                        if (!statusView.getText().toString().contains("Please wait") && !statusView.getText().toString().contains("Updating config")) {
                            statusTempView.setText("Not connected");
                            statusView.setText(com.zalvedor.R.string.not_connected);
                            if (ProfileListFragment.instance.connectButton != null) {
                                ProfileListFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect));
                            }

                            statusMessage = "Not connected";
                            connecting = false;
                        }
                    }
                    // These statuses count as disconnected. connectNotified makes
                    // onConnectionChanged fire once per edge: Not Connected fires only after a
                    // Connected was announced, and Connected fires only once until a disconnect
                    // clears the flag.
                    if (statusMessage.equals("Not connected") ||
                            statusMessage.contains("internet connection") ||
                            statusMessage.contains("internet balance") ||
                            statusMessage.equals("Wrong User/Pass or Multiple users using same PIN")) {

                        connectedOnce = false;
                        if (connectNotified) {
                            connectNotified = false;
                            onConnectionChanged("Not Connected");
                        }

                    } else if (statusMessage.equals("Connected")) {

                        // connectedOnce stops repeated Connected callbacks from resetting the list
                        // fragment's flags and disconnectCause more than once per session.
                        if (connectedOnce == false) {
                            ProfileListFragment.vpnRunning = true;
                            ProfileListFragment.connectInProgress = false;
                            ProfileListFragment.pendingIndex = -1;
                            ProfileListFragment.connecting = true;
                            disconnectCause = "";
                            connectedOnce = true;
                            if (connectNotified == false) {
                                connectNotified = true;
                                onConnectionChanged("Connected");
                            }
                        }

                    } else {
                        connectedOnce = false;
                    }
                }
            });
        }
    }

    /**
     * Called last in onCreate. For P3 with no known SSH host, it reads the host and port from the
     * saved serverIPSSH line and finds a free local port from 10000 upward. It opens the forward
     * to remote port 443 off the UI thread and only then adds the server list page. For P3 with a
     * host already set it does nothing more, and other protocols go straight to showServerList.
     */
    void startVpnSetup() {
        serviceStopping = true;
        ICSOpenVPNApplication.adManager.startBannerAds(currentActivity);
        if (prefs.getString("currentProto", "").equals("P3")) {
            if (sshHost.length() == 0) {
                String json = prefs.getString("serverIPSSH", "");
                String[] serverIpArray = json.split(" ");
                // The line needs at least five space-separated tokens. With fewer, sshHost stays
                // empty and forwardPort resolves the server itself.
                if (serverIpArray.length > 4) {
                    sshHost = serverIpArray[2];
                    sshPortA = serverIpArray[4];
                }

                // Find a free local port, then open the SSH tunnel on it
                for (int i = 10000; ; i++) {
                    // The loop has no upper limit and ends at the first port that binds; for
                    // example, it gives 10001 when 10000 is in use.
                    findFreePort(i);
                    if (freePort.length() > 0) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The page is added only after forwardPort returns, whether the
                                // forward succeeded or returned 0.
                                forwardPort(443, Integer.parseInt(freePort));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // needsListLoad keeps the page from being added twice if
                                        // setup runs again.
                                        if (needsListLoad) {
                                            needsListLoad = false;
                                            pagerAdapter.addPage(R.string.vpn_list_title, ProfileListFragment.class);
                                            viewPager.setAdapter(pagerAdapter);
                                            viewPager.clearOnPageChangeListeners();
                                            SlidingTabs tabStrip = findViewById(R.id.sliding_tabs);

                                            tabStrip.setViewPager(viewPager);

                                        }
                                    }
                                });
                            }

                        });
                        break;
                    }
                }
            }
        } else {
            showServerList();
        }
    }

    /**
     * Handles the two edges that onStateChanged reports. vpnConnected and vpnDisconnected make
     * each branch's bookkeeping run once per transition. logSent allows one disconnect record per
     * session, and the Connected branch resets it so the next disconnect is logged again.
     */
    void onConnectionChanged(String state) {

        if (state.equals("Connected")) {

            if (vpnConnected == false) {
                if(prefs.getString("freetimeEnable","false").equals("true")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The remaining time is shown in whole minutes; for example, 3600000
                            // ms gives 60.
                            Toast.makeText(currentActivity, "After " + (FreeTimeCounter.remainingMs / 1000 / 60) + " minutes VPN will be disconnected automatically.", Toast.LENGTH_LONG).show();
                            freeTimeLayout.setVisibility(View.VISIBLE);
                            freeTimeCounter.updateDisplay();
                            if (prefs.getString("freetimeButtonEnable", "true").equals("false")) {
                                LinearLayout freeTimeButtonRow = findViewById(R.id.freeTimeButton);
                                freeTimeButtonRow.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }

                // Ad types: connected uses 1, disconnected uses 2, loading uses 3, and the
                // free-time rewards use 5 and 6.
                ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, AdManager.primaryConnectedUnit, 1, 0);
                vpnConnected = true;
                vpnDisconnected = false;
                connectTime = formatNow();
                connectDate = formatNow();
                logSent = false;
                // TrafficStats totals at connect time are persisted as baselines under previousTX
                // and previousRX.
                txBytesPrev = TrafficStats.getTotalTxBytes();
                rxBytesPrev = TrafficStats.getTotalRxBytes();
                prefsEditor.putString("connect_time", connectTime);
                prefsEditor.putString("connect_date", connectDate);
                prefsEditor.putLong("previousTX", txBytesPrev);
                prefsEditor.putLong("previousRX", rxBytesPrev);
                prefsEditor.putString("status", "connected");
                prefsEditor.commit();

                // The exclusion test flag is read again at each connect. When it is set, a
                // feedback request is sent that carries the current server address.
                exclusionTestEnabled = prefs.getBoolean("exclusion_test_enable", false);
                if (exclusionTestEnabled) {
                    sendFeedback();
                }
            }

        } else if (state.equals("Not Connected")) {

            if (vpnDisconnected == false) {
                ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, AdManager.primaryDisconnectedUnit, 2, 0);
                if (prefs.getString("freetimeEnable", "false").equals("true")) {
                    freeTimeLayout.setVisibility(View.INVISIBLE);
                    freeTimeCounter.startTimer();
                }
                vpnDisconnected = true;
                vpnConnected = false;
                disconnectTime = formatNow();
                disconnectDate = formatNow();
                prefsEditor.putString("status", "disconnected");
                prefsEditor.commit();

                try {
                    // The duration is the number of seconds between the two formatNow strings. For
                    // example, a connect at 10:00:00 and a disconnect at 10:05:30 give 330000 ms,
                    // so durationSeconds is 330.
                    SimpleDateFormat connectDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date connectDate = connectDateFormat.parse(MainActivity.connectDate);
                    Date disconnectDate = connectDateFormat.parse(MainActivity.disconnectDate);
                    durationSeconds = Long.toString(elapsed(connectDate, disconnectDate, TimeUnit.MILLISECONDS) / 1000);

                } catch (Exception e) {
                    Log.e(TAG, "SimpleDateFormat: " + e);
                    durationSeconds = "0";
                }
                uploadKb = Long.toString(prefs.getLong("upload", 0) / 1024);
                downloadKb = Long.toString(prefs.getLong("download", 0) / 1024);
            }


            // This sits outside the vpnDisconnected check, so it runs on every Not Connected edge.
            // logSent still limits it to one record until the next connect resets the flag.
            if (logSent == false) {
                logSent = true;
                sendLog();
            }
        }
    }

    public static String defaultPort = "4500";

    /**
     * Looks up the device's public location on a background thread from the locationAPI URL. It
     * stores countryCode, city, isp and query in SplashActivity fields. When no URL is configured,
     * locationApi stays empty and the URL constructor throws, which leads to the fallback path.
     */
    void fetchLocation() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (prefs.getString("locationAPI", "").length() > 0) {
                    locationApi = prefs.getString("locationAPI", "");
                }

                try {
                    URL url = new URL(locationApi);
                    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // Delegates to the platform's default verifier, so host name checks
                            // match those of a plain connection.
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    };
                    HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.connect();

                    String response = readStream(urlConnection.getInputStream());
                    final JSONObject jsonObj = new JSONObject(response);
                    SplashActivity.locationCountry = jsonObj.getString("countryCode");
                    SplashActivity.locationCity = jsonObj.getString("city");
                    SplashActivity.locationIsp = jsonObj.getString("isp");
                    SplashActivity.locationQuery = jsonObj.getString("query");

                } catch (Exception e) {
                    Log.e("7", "Exception: " + e.getMessage());
                    // Any failure, including a body that is not JSON or a missing key, keeps the
                    // earlier values. Unknown is written only when no country has ever been set.
                    if (SplashActivity.locationCountry.length() == 0) {
                        SplashActivity.locationCountry = "Unknown";
                        SplashActivity.locationCity = "Unknown";
                        SplashActivity.locationIsp = "Unknown";
                        SplashActivity.locationQuery = "Unknown";
                    }
                }
            }
        });
    }

    /**
     * Much of the branching in this class keys on this text. Connected, Not connected and the
     * error phrases checked in onStateChanged and onBackPressed decide the connection state.
     */
    public static String statusMessage = "Not connected";

    public static String notConnectedLabel = "Not Connected";
    /**
     * Records which edge onConnectionChanged last announced. onCreate sets it when it finds the
     * tunnel already connected, so a second Connected edge does not fire.
     */
    static boolean connectNotified = false;

    /**
     * Each activity instance registers at most one connectivity receiver, and onDestroy
     * unregisters it.
     */
    private void registerNetworkReceiver() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkConnected = (connManager.getActiveNetworkInfo() == null ||
                !connManager.getActiveNetworkInfo().isConnected()) ? false : true;
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    networkConnected = connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().isConnected();

                    // Wi-Fi wins when both networks are up. When neither reports connected,
                    // deviceNetwork keeps its previous value.
                    if (wifi.isConnected()) {
                        deviceNetwork = "Wifi";
                    } else if (mobile != null && mobile.isConnected()) {
                        deviceNetwork = "MobileData";
                    }

                    if (networkConnected) {

                        // The location is refreshed only while the tunnel is down, so the lookup
                        // sees the device's own network. For P1, this test uses notConnectedLabel
                        // instead of statusMessage.
                        if ((statusMessage.equals("Not connected") && !MainActivity.prefs.getString("currentProto", "").equals("P1")) ||
                                (notConnectedLabel.equals("Not Connected") && MainActivity.prefs.getString("currentProto", "").equals("P1"))) {
                            fetchLocation();
                        }
                        // A free port is probed on every connected broadcast, but the forward is
                        // reopened only for P3 and only after an earlier loss.
                        for (int i = 10000; ; i++) {
                            findFreePort(i);
                            if (freePort.length() > 0) {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (networkWasLost) {
                                            if (prefs.getString("currentProto", "").equals("P3")) {
                                                forwardPort(443, Integer.parseInt(freePort));
                                            }
                                        }
                                    }
                                });
                                break;
                            }
                        }

                    } else {
                        networkWasLost = true;
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, intentFilter);
        }

    }

    /**
     * Joins all lines with no separators. An IOException stops the reading, and whatever was read
     * so far is returned.
     */
    public static String readStream(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Subtracts dateA from dateB in milliseconds; onConnectionChanged divides that result by 1000
     * to get seconds.
     */
    public static long elapsed(Date dateA, Date dateB, TimeUnit timeUnit) {
        long diff = dateB.getTime() - dateA.getTime();
        return timeUnit.convert(diff, timeUnit);
    }

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    public static String appInfo = "", deviceNetwork = "";
    public static String pendingTag = "";


    public static String networkLabel = "";
    public static String connectTime = "";
    public static String disconnectTime = "";
    public static String durationSeconds = "";
    public static String uploadKb = "";
    public static String downloadKb = "";
    public static String vpnIp = "";
    public static String protoCode = "";

    public static boolean sendAnalytics = false;
    static long rxBytesPrev = 0;
    static long txBytesPrev = 0;
    static long uploadStart = 0;
    static long downloadStart = 0;
    static boolean logSent = false;
    static boolean vpnConnected = false;
    static boolean vpnDisconnected = false;
    public static String deviceId = "";
    public static String pendingLog = "";
    public static String pendingNote = "";
    public static boolean freeTimeActive = false;


    /**
     * Appends one JSON record for the session that just ended to logFile.txt in app storage. It
     * then resets the per-session ad counters and, if analytics is on and the interval has passed,
     * uploads the file. Records are separated by commas with no enclosing brackets, and
     * sendAnalytics adds the array around them. connectTime, disconnectTime, durationSeconds and
     * the traffic strings must be set beforehand, by onConnectionChanged or by the recovery path
     * in onStateChanged.
     */
    private void sendLog() {
        String proto = prefs.getString("currentProto", "");
        String apiErrorMsg = "";
        String gitErrorMsg = "";
        String newInstall = "";

        // Regular and VIP servers keep their last API and download error messages under separate
        // keys.
        if (ProfileListFragment.regularServer) {
            apiErrorMsg = prefs.getString("apiExceptionR", "");
            gitErrorMsg = prefs.getString("gitExceptionR", "");
        } else {
            apiErrorMsg = prefs.getString("apiException", "");
            gitErrorMsg = prefs.getString("gitException", "");
        }

        // app_info is New only for the first record written after install, because NewInstalled is
        // then persisted. appType is New only for the first record of each process, through the
        // static installCount.
        if (prefs.getString("NewInstalled", "").length() == 0) {
            prefsEditor.putString("NewInstalled", "New");
            prefsEditor.commit();
            appInfo = "New";
        } else {
            appInfo = "Old";
        }
        if (installCount == 0) {
            installCount = installCount + 1;
            newInstall = "New";
        } else {
            newInstall = "Old";
        }

        // Reads networkType rather than the deviceNetwork that the receiver updates. Any value
        // other than MobileData is labelled WiFi.
        if (networkType.equals("MobileData")) {
            networkLabel = "MobileData";
        } else {
            networkLabel = "WiFi";
        }

        // type is 0 for the regular server list and 1 for VIP, and stays 0 for P3 and for unknown
        // protocols.
        int type = 0;

        // For each protocol, the address is the token at index 2 of the saved server line after
        // newlines are removed and the line is split on whitespace. A line with fewer than three
        // tokens leaves vpnIp unchanged.
        if (proto.equals("P3")) {
            protoCode = "3";
            String serverIPSSH = prefs.getString("serverIPSSH", "");
            serverIPSSH = serverIPSSH.replaceAll("\\n", "");
            if (serverIPSSH.split("\\s+").length > 2) {
                vpnIp = serverIPSSH.split("\\s+")[2];
            }

        } else if (proto.equals("P5")) {
            protoCode = "5";
            String serverIP;
            if (ProfileListFragment.regularServer) {
                serverIP = prefs.getString("serverIPUDP", "");
                type = 0;
            } else {
                serverIP = prefs.getString("serverIPUDPVIP", "");
                type = 1;
            }
            serverIP = serverIP.replaceAll("\\n", "");
            if (serverIP.split("\\s+").length > 2) {
                vpnIp = serverIP.split("\\s+")[2];
            }

        } else if (proto.equals("P7")) {

            protoCode = "7";
            String serverIPVIP;
            if (ProfileListFragment.regularServer) {
                serverIPVIP = prefs.getString("serverIPUDP", "");
                type = 0;
            } else {
                serverIPVIP = prefs.getString("serverIPUDPVIP", "");
                type = 1;
            }
            serverIPVIP = serverIPVIP.replaceAll("\\n", "");
            if (serverIPVIP.split("\\s+").length > 2) {
                vpnIp = serverIPVIP.split("\\s+")[2];
            }
        } else if (proto.equals("P8")) {

            protoCode = "8";
            String serverIP;
            if (ProfileListFragment.regularServer) {
                serverIP = prefs.getString("serverIPUDP", "");
                type = 0;
            } else {
                serverIP = prefs.getString("serverIPUDPVIP", "");
                type = 1;
            }
            serverIP = serverIP.replaceAll("\\n", "");
            if (serverIP.split("\\s+").length > 2) {
                vpnIp = serverIP.split("\\s+")[2];
            }
        }

        // Keep the real network location unless it has turned into the VPN address
        {
            // For example, if the lookup ran while connected and returned the VPN server address,
            // the saved network_ip, isp_name, city and country from an earlier lookup are used
            // instead, each defaulting to Unknown.
            if (!SplashActivity.locationQuery.equals(vpnIp)) {
                prefsEditor.putString("network_ip", SplashActivity.locationQuery);
                prefsEditor.putString("isp_name", SplashActivity.locationIsp);
                prefsEditor.putString("city", SplashActivity.locationCity);
                prefsEditor.putString("country", SplashActivity.locationCountry);

                prefsEditor.commit();
            } else {
                SplashActivity.locationQuery = prefs.getString("network_ip", "Unknown");
                SplashActivity.locationIsp = prefs.getString("isp_name", "Unknown");
                SplashActivity.locationCity = prefs.getString("city", "Unknown");
                SplashActivity.locationCountry = prefs.getString("country", "Unknown");
            }
        }

        File filesDir = getApplicationContext().getFilesDir();
        File logFile = new File(filesDir, "logFile.txt");


        try {
            // Creation failures are ignored: the appending FileWriter below creates the file
            // anyway, or it fails into the outer catch.
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
        } catch (IOException e) {
        }
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            long sinceLastAnalytics = 0;

            // Every record except the first is preceded by a separator, so the file reads as a
            // comma-separated sequence of objects.
            if (logFile.length() > 0) {
                buf.write(",");
                buf.write("\n");
            }
            // Location and error texts are escaped with JSONObject.quote. The other values are
            // inserted as they are between plain quotes.
            buf
                    .write(
                            "    {\n" +
                                    "      \"country\": " + JSONObject.quote(SplashActivity.locationCountry) + ",\n" +
                                    "      \"city\": " + JSONObject.quote(SplashActivity.locationCity) + ",\n" +
                                    "      \"isp_name\": " + JSONObject.quote(SplashActivity.locationIsp) + ",\n" +
                                    "      \"network_ip\": " + JSONObject.quote(SplashActivity.locationQuery) + ",\n" +
                                    "      \"connect_time\": \"" + connectTime + "\",\n" +
                                    "      \"disconnect_time\": \"" + disconnectTime + "\",\n" +
                                    "      \"duration\": \"" + durationSeconds + "\",\n" +
                                    "      \"disconnectCause\": \"" + disconnectCause + "\",\n" +
                                    "      \"up_data\": \"" + uploadKb + "\",\n" +
                                    "      \"down_data\": \"" + downloadKb + "\",\n" +
                                    "      \"vpn_ip\": \"" + vpnIp + "\",\n" +
                                    "      \"errorAPI\": " + JSONObject.quote(apiErrorMsg) + ",\n" +
                                    "      \"errorGit\": " + JSONObject.quote(gitErrorMsg) + ",\n" +
                                    "      \"proto\": \"" + protoCode + "\",\n" +
                                    "      \"app_info\": \"" + appInfo + "\",\n" +
                                    "      \"appType\": \"" + newInstall + "\",\n" +
                                    "      \"device_network\": \"" + deviceNetwork + "\",\n" +
                                    "      \"type\": \"" + type + "\",\n" +
                                    "      \"playStore\": \"" + NativeUtils.getAppStatus() + "\",\n" +
                                    "      \"loadingAdCount\": \"" + prefs.getInt("countLoadingInterstitial", 0) + "\",\n" +
                                    "      \"transitionAdCount\": \"" + prefs.getInt("countTransitionInterstitial", 0) + "\",\n" +
                                    "      \"interstitialAdCount\": \"" + prefs.getInt("countInterstitialAd", 0) + "\",\n" +
                                    "      \"connectedAdCount\": \"" + prefs.getInt("countConnectedInterstitial", 0) + "\",\n" +
                                    "      \"disconnectedAdCount\": \"" + prefs.getInt("countDisconnectedInterstitial", 0) + "\",\n" +
                                    "      \"rewardedAdCount\": \"" + prefs.getInt("countRewardAdCount", 0) + "\",\n" +
                                    "      \"freeTimeInterstitialAdCount\": \"" + prefs.getInt("countFreeTimeInterstitialAd", 0) + "\",\n" +
                                    "      \"freeTimeInterstitialAdRequestCount\": \"" + prefs.getInt("countFreeTimeInterstitialAdRequest", 0) + "\",\n" +
                                    "      \"freeTimeRewardedAdRequestCount\": \"" + prefs.getInt("countFreeTimeRewardedAdRequest", 0) + "\",\n" +
                                    "      \"connectedAdRequestCount\": \"" + prefs.getInt("countConnectedAdRequest", 0) + "\",\n" +
                                    "      \"disconnectedAdRequestCount\": \"" + prefs.getInt("countDisconnectedAdRequest", 0) + "\",\n" +
                                    "      \"interstitialAdRequestCount\": \"" + prefs.getInt("countInterstitialAdRequest", 0) + "\",\n" +
                                    "      \"loadingAdRequestCount\": \"" + prefs.getInt("countLoadingAdRequest", 0) + "\",\n" +
                                    "      \"loadingAdProviderList\": \"" + prefs.getString("listLoadingAdProvider", "") + "\",\n" +
                                    "      \"transitionAdProviderList\": \"" + prefs.getString("listTransitionAdProvider", "") + "\",\n" +
                                    "      \"interstitialAdProviderList\": \"" + prefs.getString("listInterstitialAdProvider", "") + "\",\n" +
                                    "      \"connectedAdProviderList\": \"" + prefs.getString("listConnectedAdProvider", "") + "\",\n" +
                                    "      \"disconnectedAdProviderList\": \"" + prefs.getString("listDisconnectedAdProvider", "") + "\",\n" +
                                    "      \"rewardedAdProviderList\": \"" + prefs.getString("listRewardedAdProvider", "") + "\",\n" +
                                    "      \"freeTimeInterstitialAdProviderList\": \"" + prefs.getString("listFreeTimeInterstitialAdProvider", "")
                                    +
                                    "\"\n    }");
            buf.close();

            // Counters and provider lists are cleared only after the record is written, so each
            // record holds the ad activity since the previous one. A write failure skips this
            // reset, and the counts keep accumulating.
            prefsEditor.putInt("countLoadingInterstitial", 0);
            prefsEditor.putInt("countTransitionInterstitial", 0);
            prefsEditor.putInt("countInterstitialAd", 0);
            prefsEditor.putInt("countConnectedInterstitial", 0);
            prefsEditor.putInt("countDisconnectedInterstitial", 0);
            prefsEditor.putInt("countRewardAdCount", 0);
            prefsEditor.putInt("countFreeTimeInterstitialAdRequest", 0);
            prefsEditor.putInt("countFreeTimeInterstitialAd", 0);
            prefsEditor.putInt("countFreeTimeRewardedAdRequest", 0);
            prefsEditor.putInt("countConnectedAdRequest", 0);
            prefsEditor.putInt("countDisconnectedAdRequest", 0);
            prefsEditor.putInt("countInterstitialAdRequest", 0);
            prefsEditor.putInt("countLoadingAdRequest", 0);
            prefsEditor.putString("listLoadingAdProvider", "");
            prefsEditor.putString("listTransitionAdProvider", "");
            prefsEditor.putString("listInterstitialAdProvider", "");
            prefsEditor.putString("listConnectedAdProvider", "");
            prefsEditor.putString("listDisconnectedAdProvider", "");
            prefsEditor.putString("listRewardedAdProvider", "");
            prefsEditor.putString("listFreeTimeInterstitialAdProvider", "");
            prefsEditor.commit();


            // analyticsTime defaults to 01/01/2001 00:00:00, so the first check sees a large gap
            // and uploads as soon as a log exists. A parse failure leaves the gap at 0, which does
            // not exceed a positive interval.
            if (MainActivity.analyticsEnabled) {
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                try {
                    Date todayDateTime = sdf.parse(formatLocalTime());

                    Date itemDateTime = sdf.parse(prefs.getString("analyticsTime", "01/01/2001 00:00:00"));
                    sinceLastAnalytics = elapsed(itemDateTime, todayDateTime, TimeUnit.MINUTES);
                } catch (Exception e) {

                }

                File logFileCheck = new File(getApplicationContext().getFilesDir(), "logFile.txt");
                if (sinceLastAnalytics > analyticsInterval) {
                    if (logFileCheck.exists()) {
                        sendAnalytics(false);
                    }
                }

            }

        } catch (Exception e) {

        }

    }

    /**
     * Deletes the given file and does not check whether the deletion succeeded.
     */
    void deleteFile(File file) {
        file.delete();
    }

    static boolean processedNoProcess = false;
    /**
     * True between onStart and onStop.
     */
    public static boolean foreground = false;

    @Override
    public void onLogMessage(String message) {

    }

    /**
     * Probes a port by binding a ServerSocket and closing it at once. The port is known to be free
     * only at that moment.
     */
    public static void findFreePort(int start) {
        try {
            ServerSocket socket = new ServerSocket(start);
            socket.close();
            freePort = "" + start;
        } catch (IOException e) {
            freePort = "";
        }
    }

    /**
     * Opens an SSH session and a local forward from localPort to remotePort on the SSH host. It
     * returns the bound local port, or 0 on any failure, and every caller ignores the result. It
     * does network I/O, and every call here runs inside AsyncTask.execute.
     */
    public int forwardPort(int remotePort, int localPort) {
        if (sshHost.length() == 0) {
            // With no known host, the server line is resolved through SplashActivity and cached in
            // serverIPSSH. Tokens 2 and 4 are the host and port, as in startVpnSetup.
            String serverIPSSH = SplashActivity.resolveServer(protoCode, SplashActivity.gitLink + SplashActivity.gitFilenames[0], SplashActivity.failoverIps[0], "");
            String[] serverIPSSHArray = serverIPSSH.split("\\s+");
            sshPortA = serverIPSSHArray[4];
            sshHost = serverIPSSHArray[2];
            prefsEditor.putString("serverIPSSH", serverIPSSH);
            prefsEditor.commit();
        }

        int assignedPort;
        try {
            JSch jsch = new JSch();
            Session session;

            // Port choice, in order: sshPortA, then sshPortB, then the default 22.
            if (sshPortA.length() > 0) {
                session = jsch.getSession("ovpn", sshHost, Integer.parseInt(sshPortA));
            } else if (sshPortB.length() > 0) {
                session = jsch.getSession("ovpn", sshHost, Integer.parseInt(sshPortB));
            } else {
                session = jsch.getSession("ovpn", sshHost, Integer.parseInt(defaultSshPort));
            }

            session.setPassword("SSH_PASSWORD_PLACEHOLDER");

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            config.put("Compression", "yes");
            config.put("ConnectionAttempts", "2");
            session.setConfig(config);

            session.connect();
            assignedPort = session.setPortForwardingL(localPort, sshHost, remotePort);

        } catch (Exception e) {
            return 0;
        }
        if (assignedPort == 0) {
            return 0;
        }
        return assignedPort;

    }

    /**
     * Adds the server list page when needsListLoad is set, and skips it when connected with pages
     * already present. The first time it runs while the status shows not connected, it also shows
     * the loading interstitial if a unit is configured.
     */
    public void showServerList() {
        if (needsListLoad == true) {
            if (!(statusMessage.equals("Connected") && pagerAdapter.getCount() > 0)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        needsListLoad = false;
                        pagerAdapter.addPage(R.string.vpn_list_title, ProfileListFragment.class);
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.clearOnPageChangeListeners();
                        SlidingTabs tabStrip = findViewById(R.id.sliding_tabs);

                        tabStrip.setViewPager(viewPager);

                        if(firstLoadingAdPending && statusView.getText().toString().contains(getString(R.string.not_connected))) {
                            firstLoadingAdPending = false;
                            if(AdManager.primaryLoadingUnit.length()>0){
                                ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, AdManager.primaryLoadingUnit, 3, 0);
                                prefsEditor.putString("loading_ad_show_time", formatLocalTime());
                                prefsEditor.commit();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends a single GET request whose URL is the feedbackAPI prefix followed by the app name,
     * device id, server address, protocol and version. The response stream is opened and closed
     * without being read. Unlike sendLog, it reads token 2 directly, so a short server line throws
     * and is only logged.
     */
    public void sendFeedback() {
        final String proto = prefs.getString("currentProto", "");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    if (proto.equals("P3")) {
                        String serverIPSSH = prefs.getString("serverIPSSH", "");
                        serverIPSSH = serverIPSSH.replaceAll("\\n", "");
                        vpnIp = serverIPSSH.split("\\s+")[2];
                    } else if (proto.equals("P5")) {
                        String serverIP;
                        if (ProfileListFragment.regularServer) {
                            serverIP = prefs.getString("serverIPUDP", "");
                        } else {
                            serverIP = prefs.getString("serverIPUDPVIP", "");
                        }
                        serverIP = serverIP.replaceAll("\\n", "");
                        vpnIp = serverIP.split("\\s+")[2];

                    } else if (proto.equals("P7")) {
                        String serverIP;
                        if (ProfileListFragment.regularServer) {
                            serverIP = prefs.getString("serverIPUDP", "");
                        } else {
                            serverIP = prefs.getString("serverIPUDPVIP", "");
                        }
                        serverIP = serverIP.replaceAll("\\n", "");
                        vpnIp = serverIP.split("\\s+")[2];

                    } else if (proto.equals("P8")) {
                        String serverIP;
                        if (ProfileListFragment.regularServer) {
                            serverIP = prefs.getString("serverIPUDP", "");
                        } else {
                            serverIP = prefs.getString("serverIPUDPVIP", "");
                        }
                        serverIP = serverIP.replaceAll("\\n", "");
                        vpnIp = serverIP.split("\\s+")[2];

                    }

                    URL url = new URL(prefs.getString("feedbackAPI", "")
                            + "appName:" + prefs.getString("app_name", "")
                            + "_deviceId:" + prefs.getString("android_id", "")
                            + "_vpnIP:" + vpnIp
                            + "_protoName:" + proto
                            + "_appVersion:" + prefs.getString("app_version", ""));
                    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    };
                    HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.connect();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    reader.close();
                    urlConnection.disconnect();


                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);

                }

            }
        });

    }


    /**
     * Returns device-zone time as MM/dd/yyyy HH:mm:ss, the pattern sendLog parses for
     * analyticsTime. Its zone and pattern differ from formatNow's.
     */
    String formatLocalTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        Calendar currentDate = Calendar.getInstance();
        return sdf.format(currentDate.getTime());

    }

    /**
     * Finishes the splash and main screens, resets the connection flags, then ends the process
     * with System.exit.
     */
    public void exitApp() {
        if (SplashActivity.currentActivity != null) {
            SplashActivity.currentActivity.finish();
        }

        currentActivity.finish();
        MainActivity.sshHost = "";
        MainActivity.exitRequested = true;
        MainActivity.userDisconnected = false;
        MainActivity.serviceStopping = false;
        MainActivity.exitedFlag = false;
        MainActivity.pendingDisconnect = false;
        System.exit(0);
    }

    /**
     * Sets up the preferences, ads, the optional free-time panel, the views and the pager, then
     * registers the network receiver. startVpnSetup runs last because it needs pagerAdapter and
     * viewPager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait orientation is requested on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        // VpnStatus.init runs only for the first activity created in the process, because
        // currentActivity is static and is set just below.
        if (currentActivity == null) {
            VpnStatus.init(this);
        }
        setContentView(R.layout.main_activity);

        currentActivity = this;
        instance = this;


        // When onCreate runs while connected, the pager is new and empty, so the list has to be
        // added again.
        if (statusMessage.equals("Connected")) {
            needsListLoad = true;
        }
        prefs = getSharedPreferences("MyPrefsVPN", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        adLoader = new AdLoader(currentActivity);
        adLoader.load();

        if(prefs.getString("freetimeEnable","false").equals("true")) {
            freeTimeDurationMs = Long.parseLong(prefs.getString("freetimeInitialDuration", "3600000"));
            // The default labels split on commas: "2 hours, 1 hour," gives ["2 hours", " 1 hour"]
            // because split drops the trailing empty entry. Index 0 labels the two-hours button
            // and index 1 labels the one-hour button.
            final String interfaceText = prefs.getString("freetimeButtonText", "2 hours, 1 hour,");
            String adText = prefs.getString("freetimeAdText","");
            final String[] interfaceTextArray = interfaceText.split(",");
            final String[] adTextArray = adText.split(",");
            oneHourButton = findViewById(R.id.get1Hour);
            twoHoursButton = findViewById(R.id.get2Hours);
            freeTimeText = findViewById(R.id.freeTime);
            freeTimeLayout = findViewById(R.id.freeTimeView);
            if (prefs.getString("freetimeButtonEnable", "true").equals("false")) {
                LinearLayout freeTimeButtonRow = findViewById(R.id.freeTimeButton);
                freeTimeButtonRow.setVisibility(View.INVISIBLE);
            }
            if (interfaceTextArray.length > 1) {
                twoHoursButton.setText("+" + interfaceTextArray[0]);
                oneHourButton.setText("+" + interfaceTextArray[1]);
            }

            // On recreation the static counter already exists. If the tunnel is connected,
            // connectNotified is set so that onStateChanged does not announce Connected a second
            // time.
            if (freeTimeCounter != null) {
                if (VpnStatus.getStateResId(VpnStatus.currentState) == R.string.state_connected) {
                    connectNotified = true;
                    freeTimeCounter.stopTimer();
                    freeTimeCounter.startTimer();
                    freeTimeCounter.updateDisplay();
                    freeTimeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                freeTimeCounter = FreeTimeCounter.create();
                freeTimeCounter.setDuration(freeTimeDurationMs);
            }
            freeTimeCounter.stopTimer();
            oneHourButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.currentActivity);
                    View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.currentActivity);
                    builder.setView(dialogView);

                    ImageView cancelButton = dialogView.findViewById(R.id.cancel_button);
                    Button okButton = dialogView.findViewById(R.id.buttonOk);
                    TextView hourText = dialogView.findViewById(R.id.hourText);
                    TextView messageText = dialogView.findViewById(R.id.hour_message);
                    if (interfaceTextArray.length > 1) {
                        hourText.setText("+" + interfaceTextArray[1]);
                        messageText.setText(adTextArray[1]);
                    }
                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    dialog.show();
                    dialog.setCancelable(false);

                    // Cancel button click event
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    // OK button click event
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The one-hour offer uses an interstitial of type 5, which matches
                            // addFreeTime's second duration entry. startCountdown then locks the
                            // button until the ad interval ends.
                            ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, AdManager.primaryFreeTimeUnit, 5, 0);
                            startCountdown(oneHourButton, interfaceTextArray[1]);
                            dialog.dismiss();
                        }
                    });
                }
            });

            twoHoursButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.currentActivity);
                    View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.currentActivity);
                    builder.setView(dialogView);

                    ImageView cancelButton = dialogView.findViewById(R.id.cancel_button);
                    Button okButton = dialogView.findViewById(R.id.buttonOk);
                    TextView hourText = dialogView.findViewById(R.id.hourText);
                    TextView messageText = dialogView.findViewById(R.id.hour_message);
                    if (interfaceTextArray.length > 1) {
                        hourText.setText("+" + interfaceTextArray[0]);
                        messageText.setText(adTextArray[0]);
                    }
                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    dialog.show();
                    dialog.setCancelable(false);


                    // Cancel button click event
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    // OK button click event
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The two-hours offer uses a rewarded ad of type 6 and counts the
                            // request; type 6 maps to addFreeTime's first duration entry.
                            ICSOpenVPNApplication.adManager.showRewardedAd(MainActivity.currentActivity, AdManager.primaryRewardedUnit, 6);
                            ICSOpenVPNApplication.adManager.incrementAdRequestCount(6, true);
                            startCountdown(twoHoursButton, interfaceTextArray[0]);
                            dialog.dismiss();
                        }
                    });

                }
            });
        }
        handler = new Handler();
        serverSelectionButton = findViewById(R.id.serverSelection);
        serverTypeView = findViewById(R.id.serverType);
        bannerContainer=findViewById(R.id.banner_containerMainactivity);
        // The ad manager is created here if the application has not built it yet, because the
        // startup interstitial below needs it.
        if (ICSOpenVPNApplication.adManager == null) {
            ICSOpenVPNApplication.adManager = AdManager.getInstance();
        }
        ICSOpenVPNApplication.adManager.showStartupInterstitial(currentActivity);

        // Both values are stored as strings and parsed here.
        sendAnalytics = Boolean.parseBoolean(prefs.getString("sendAnalytics", "true"));
        analyticsInterval = Integer.parseInt(prefs.getString("analytics_Time", "172800000"));

        // A cached SSH server line shortens timeoutMs from 5000 to 100.
        if (prefs.getString("serverIPSSH", "").length() > 0) {
            timeoutMs = 100;
        }

        // currentProto defaults to P5 here, while the other reads of the same key default to an
        // empty string.
        currentProto = prefs.getString("currentProto", "P5");


        exitRequested = false;
        settingsNameView = findViewById(R.id.settingsName);
        statusTempView = findViewById(R.id.statusTemp);
        statusView = findViewById(R.id.status);
        if (statusMessage.equals("Connected")) {
            statusView.setText(com.zalvedor.R.string.connected_state);
        }
        expireView = findViewById(R.id.expire);
        expireView.setText("" + prefs.getString("expire", ""));
        viewPager = findViewById(R.id.pager);

        // Created empty; startVpnSetup, showServerList or onResume adds the pages later.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);

        TextView versionView = findViewById(R.id.version);
        versionView.setText("V. 3.1.08");
        progressBar = findViewById(R.id.progress);
        getSupportActionBar().hide();
        registerNetworkReceiver();
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        startVpnSetup();

    }

    /**
     * When the activity is destroyed while connected, exitedFlag and serviceStopping are set.
     * needsListLoad is reset so that a new instance reloads the list, and the receiver registered
     * in onCreate is removed.
     */
    @Override
    public void onDestroy() {

        if (statusMessage.equals("Connected")) {
            exitedFlag = true;
            serviceStopping = true;
        }
        needsListLoad = true;

        super.onDestroy();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }

    }

    /**
     * Publishes the current protocol to ProtocolHolder. When connected with an empty pager and the
     * list still pending, it restores the server list, and for P3 it first reopens the SSH forward
     * on a fresh local port.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ProtocolHolder.protocol = prefs.getString("currentProto", "");


        if (viewPager != null) {
            viewPager.setVisibility(View.VISIBLE);
        }

        if (statusMessage.equals("Connected") && prefs.getString("currentProto", "").equals("P3")) {
            if (needsListLoad == true) {
                if (pagerAdapter.getCount() <= 0) {

                    // The fallback host here is the whole saved serverIPSSH line, not its token at
                    // index 2. Because sshHost is then non-empty, forwardPort uses it without
                    // resolving the server.
                    if (sshHost.length() == 0) {
                        sshHost = prefs.getString("serverIPSSH", "");
                    }
                    for (int i = 10000; ; i++) {
                        findFreePort(i);
                        if (freePort.length() > 0) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    forwardPort(443, Integer.parseInt(freePort));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            needsListLoad = false;
                                            pagerAdapter.addPage(R.string.vpn_list_title, ProfileListFragment.class);
                                            viewPager.setAdapter(pagerAdapter);
                                            viewPager.clearOnPageChangeListeners();
                                            SlidingTabs tabStrip = findViewById(R.id.sliding_tabs);
                                            tabStrip.setViewPager(viewPager);

                                        }
                                    });
                                }
                            });
                            break;
                        }
                    }

                }

            }

        } else {
            // Other protocols need no tunnel, so the page is added directly.
            if (statusMessage.equals("Connected") && !prefs.getString("currentProto", "").equals("P3")) {
                if (needsListLoad == true) {
                    if (pagerAdapter.getCount() <= 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                needsListLoad = false;
                                pagerAdapter.addPage(R.string.vpn_list_title, ProfileListFragment.class);
                                viewPager.setAdapter(pagerAdapter);
                                viewPager.clearOnPageChangeListeners();
                                SlidingTabs tabStrip = findViewById(R.id.sliding_tabs);
                                tabStrip.setViewPager(viewPager);
                            }
                        });
                    }
                }

            }


        }


    }
    /**
     * Marks the activity as in the foreground; onStop clears the flag.
     */
    @Override
    protected void onStart() {
        super.onStart();

        foreground = true;

        if (statusMessage.equals("Connected")) {
            needsListLoad = true;

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        foreground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }



    /**
     * Uploads all queued session records on a background thread. When exit is true, it closes the
     * app afterwards on the UI thread, whether the upload succeeded or threw.
     */
    public void sendAnalytics(final boolean exit) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    if (sendAnalytics) {
                        String analyticsAPI = "";
                        if (prefs.getString("analyticsAPI", "").length() > 0) {
                            analyticsAPI = prefs.getString("analyticsAPI", "");
                        }
                        // Seeds the device, app name, OS level and version when app_name is empty.
                        // These edits are committed together with analyticsTime once the upload
                        // finishes.
                        if (prefs.getString("app_name","").equals("")){
                            prefsEditor.putString("device", Build.MODEL);
                            prefsEditor.putString("app_name", "com.zalvedor");
                            prefsEditor.putString("os", String.valueOf(Build.VERSION.SDK_INT));
                            prefsEditor.putString("app_version", "3.1.08");
                        }
                        String apiLog = null;
                        File filesDir = getApplicationContext().getFilesDir();
                        File logFileCheck = new File(filesDir, "logFile.txt");
                        // Without a log file, apiLog stays null and the log array contains the
                        // text null.
                        if (logFileCheck.exists()) {
                            apiLog = readLogFile(getApplicationContext(), "logFile.txt");
                        }
                        String firstInstallTime = "";
                        String lastUpdateTime = "";
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT+6"));
                            firstInstallTime = sdf.format(new Date(currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).firstInstallTime));
                            lastUpdateTime = sdf.format(new Date(currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).lastUpdateTime));

                        } catch (Exception e) {

                        }

                        // The records read from logFile.txt are already comma-separated and become
                        // the contents of the log array.
                        String logString = "{\n" +
                                " \"u_id\":\"" + prefs.getString("android_id", "") +
                                "\",\n  \"device\":\"" + prefs.getString("device", "") +
                                "\",\n  \"platform\":\"" + platform +
                                "\",\n  \"os\":\"" + prefs.getString("os", "") +
                                "\",\n  \"appname\":\"" + prefs.getString("app_name", "") +
                                "\",\n  \"app_version\":\"" + prefs.getString("app_version", "") +
                                "\",\n  \"firstInstallTime\":\"" + firstInstallTime +
                                "\",\n  \"lastUpdateTime\":\"" + lastUpdateTime +
                                "\",\n  \"fcm_number\":\"" + prefs.getString("fcmNumber", "") +
                                "\",\n" + "  \"log\": [\n" + apiLog + "  ]\n}";

                        // The whole JSON document is Base64-encoded and posted as the single form
                        // field a. Content-Length is the byte length of that body.
                        logString = "a=" + new String(Base64Encoder.encode(logString.getBytes()));

                        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                            }
                        };
                        URL httpUrl = new URL(analyticsAPI);
                        HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(httpUrl.openConnection());
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Length", "" + logString.getBytes().length);
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setHostnameVerifier(hostnameVerifier);
                        DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                        printout.writeBytes(logString);
                        printout.flush();
                        printout.close();
                        Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
                        Log.i("MSG", urlConnection.getResponseMessage());
                        urlConnection.disconnect();

                        // The file is deleted and analyticsTime reset only after a response
                        // arrives. A failed upload keeps the records for the next attempt, and
                        // sendLog's interval restarts from this moment.
                        final File logFileDelete = new File(getApplicationContext().getFilesDir(), "logFile.txt");
                        deleteFile(logFileDelete);
                        prefsEditor.putString("analyticsTime", formatLocalTime());
                        prefsEditor.commit();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (exit == true) {
                                exitApp();
                            }
                        }
                    });

                } catch (Exception exception) {
                    exception.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (exit == true) {
                                exitApp();
                            }
                        }
                    });
                }
            }

        });

    }


    /**
     * Reads logFile.txt from app-private storage and joins its lines with no separators, so the
     * records end up on one line. A missing or unreadable file gives an empty string and is only
     * logged.
     */
    final String readLogFile(Context context, String filename) {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput("logFile.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * When the status counts as disconnected, it asks before exiting the app. Otherwise it moves
     * the task behind the home screen, so Back does not finish the activity while a connection is
     * active or in progress.
     */
    @Override
    public void onBackPressed() {

        if (statusMessage.equals("Not connected") ||
                statusMessage.contains("internet connection") ||
                statusMessage.contains("internet balance") ||
                statusMessage.equals("Wrong User/Pass or Multiple users using same PIN")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
            builder.setIcon(R.drawable.v_header_logo_new_blue);
            builder.setTitle("Exit");
            builder.setMessage("Are you sure?");
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            exitApp();
                        }
                    });
            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                        }
                    });

            final AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            moveTaskToBack(true);
        }
    }


}
