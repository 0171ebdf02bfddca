/*
 * Runs the app's startup screen: it checks how the app was installed, whether Play services work
 * and whether a blocked region was stored, then fetches remote config into shared preferences,
 * works out the user's country, picks a VPN protocol and server, starts the ad SDKs and opens
 * MainActivity. Control runs onCreate → initFlow → fetchRemoteConfig, whose completion or failure
 * calls initAppState and fetchLocation once, guarded by remoteConfigApplied. initAppState runs a
 * background job that ends by starting ConfigLoadTask, whose background step is selectProtocol and
 * whose last step may call launchAfterDelay. State is shared through static fields and through
 * ICSOpenVPNApplication.preferences, written with its editor. Server strings come from
 * resolveServer, which tries a configured API host, then a reserve JSON URL, then a random entry
 * from a slash-separated reserve list.
 */
package com.zalvedor.Ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.AdManager;

import codec.Base64Encoder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zalvedor.R;
import com.zalvedor.activities.MainActivity;
import com.zalvedor.core.ICSOpenVPNApplication;
import com.zalvedor.core.NativeUtils;

import app.profile.ProfileListFragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * Most fields are static, so they outlive a single instance: a later launch in the same process
 * sees the flags, country and protocol left by the earlier one, which is why initFlow can skip
 * straight to MainActivity.
 */
@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used as the Context for dialogs, ad setup and the update flow, including
     * from callbacks that fire after onCreate returns.
     */
    public static Activity currentActivity = null;

    /**
     * Protocol tag such as "P1", "P3" or "P5", copied from the "currentProto" preference at the
     * end of selectProtocol's branches.
     */
    public static String currentProto;

    /**
     * Comma-split from all_proto_git_filename_list; selectProtocol reads index 4 for P1, 0 for P3
     * and 1, 2, 3 for P5, P7, P8, so the list needs at least five entries for every branch to
     * work.
     */
    public static String[] gitFilenames;

    /**
     * Prefix joined with a filename to form the reserve URL handed to resolveServer.
     */
    public static String gitLink = "";
    /**
     * Indexed the same way as gitFilenames; each entry is itself a slash-separated list from which
     * resolveServer picks one at random.
     */
    public static String[] failoverIps;
    /**
     * Query-parameter names for the API request; resolveServer reads indices 0 to 9, so fewer than
     * ten entries makes URL building throw and sends it to the reserve URL.
     */
    public static String[] apiKeys;
    /**
     * selectProtocol reads index 6 as the request type when no protocol is stored yet.
     */
    public static String[] apiProtos;
    /**
     * Index 0 is used for the country "ae" or an empty country, index 1 for any other, so two
     * entries are needed.
     */
    public static String[] apiDomains;
    public static String apiFilename;
    /**
     * Key looked up in the JSON returned by the reserve URL; reloaded from preferences on each
     * fallback.
     */
    public static String serverKey;
    /**
     * Minimum number of days between location API calls; initAppState replaces the default 3 with
     * the stored value.
     */
    public static int locationHitDays = 3;
    /**
     * The value "api" makes country lookup use HTTP; any other value, including empty, uses the
     * SIM country.
     */
    public static String locationPriority = "";
    /**
     * Makes sure initAppState and fetchLocation run only once per config fetch, since both the
     * completion and the failure listener can fire; the Try Again button and onCreate reset it.
     */
    public static boolean remoteConfigApplied = false;

    /**
     * When true, selectProtocol keeps the stored protocol or asks the server for one; when false
     * it uses the defultProtocol preference.
     */
    public static boolean protoRequest = false;


    /**
     * Sent as the last query parameter of the API request; a request of type "r" clears it first.
     */
    public static String apiToken = "";
    /**
     * Lowercased when it comes from the API; from the SIM it is the ISO code as returned, or
     * "Unknown" on one path when the SIM gives nothing.
     */
    public static String userCountryCode = "";
    /**
     * Filled by fetchLocation; each becomes "Unknown" when no value could be obtained.
     */
    public static String locationCountry = "", locationCity = "", locationIsp = "", locationQuery = "";
    /**
     * Domain segment chosen on the last resolveServer call.
     */
    public static String domainChoice = "";

    public static String userLanguage = "";

    /**
     * "API", "Sim" or "Store", telling where userCountryCode came from; sent base64 encoded in the
     * API request.
     */
    public static String countrySource = "";

    public static String lastVpnState = "";

    /**
     * Set by initAppState; once true, initFlow opens MainActivity at once instead of fetching
     * config again.
     */
    static boolean configLoaded = false;
    /**
     * Keeps registerInAppUpdate from running twice in one process, so the install listener is
     * attached once.
     */
    static boolean inAppUpdateStarted = false;

    static boolean inAppUpdateEnabled = false;
    /**
     * Read from the stored "defaultAd" flag; decides whether ads are started in onPreExecute,
     * before selectProtocol runs, or in onPostExecute, after it.
     */
    static boolean defaultAdEnabled = false;
    /**
     * With connectionDialogShown, tells onCreate that the last pass stopped at a dialog, so it
     * clears configLoaded and remoteConfigApplied and the next start fetches again.
     */
    static boolean maintenanceShown = false;
    static boolean connectionDialogShown = false;

    /**
     * Becomes true when the first failing start check is found; onCreate then shows a dialog
     * instead of starting the flow.
     */
    boolean installerError = false;

    /**
     * Seconds left of the start countdown; launchAfterDelay waits this long, and the update
     * callbacks reset it to the full loading time.
     */
    private long countdownSeconds = 0;
    FirebaseRemoteConfig remoteConfig;

    AppUpdateManager appUpdateManager;

    /**
     * Slash-separated list parallel to defaultProtos: entry i holds the SDK levels for which
     * defaultProtos[i] becomes the default protocol.
     */
    String[] defaultProtoSdks;
    String[] defaultProtos;
    String[] blackProtos;
    String[] blockedCountries;

    /**
     * Fallback location URL used when the "locationAPI" preference is empty.
     */
    String locationApiUrl = "";

    /**
     * initAppState calls this with the last location API hit and the current time to decide
     * whether the API may be called again.
     */
    public static long daysBetween(Date from, Date to){
        // Converts milliseconds to whole days, truncated toward zero, e.g. 2 days 23 hours gives
        // 2. The result is negative when to is before from.
        return (to.getTime() - from.getTime()) / 1000 / 60 / 60 / 24;
    }

    /**
     * Returns a server string for a request type, in three tiers: the configured API host, then
     * the JSON at reserveUrl, then a random entry of the slash-separated reserveIP. It does
     * blocking network I/O on the calling thread, so Android only allows it off the main thread;
     * the callers here run inside ConfigLoadTask's background step. Example: with both requests
     * failing and reserveIP "A/B/C", each of the three is returned with equal chance; an empty
     * reserveIP returns "".
     */
    public static String resolveServer(String requestType, String reserveUrl, String reserveIP, String currentServerIp) {
        String data = "";

        // Reloaded on each call with their own defaults, so these values replace the ones
        // initAppState set.
        apiKeys = ICSOpenVPNApplication.preferences.getString("api_keys", ",,,,,,,,,").split(",");
        apiDomains = ICSOpenVPNApplication.preferences.getString("api_domain", "google,facebook").split(",");
        apiFilename = ICSOpenVPNApplication.preferences.getString("api_filename", "");

        String serverIp;
        // The type "r" clears the token and reports currentServerIp as the server. Any other type
        // reports the third whitespace token of serverIPUDPVIP, or currentServerIp when that value
        // has fewer than three tokens.
        if (requestType.equals("r")) {
            apiToken = "";
            serverIp = currentServerIp;
        } else {
            // Newlines are removed and the rest is split on whitespace; for a stored value "A B C"
            // the reported server is "C".
            String[] vipItems = ICSOpenVPNApplication.preferences.getString("serverIPUDPVIP", "").replaceAll("\\n", "").split("\\s+");
            if (vipItems.length > 2) {
                serverIp = vipItems[2];
            } else {
                serverIp = currentServerIp;
            }
        }

        try {
            // The stored api_ip is the host; when it is empty the URL has no host and the request
            // fails, which leads to the catch block and the reserve URL.
            String str = ICSOpenVPNApplication.preferences.getString("api_ip","");
            String base = "https://" + str + "/";
            // The country "ae" or an empty country selects the first domain; every other country
            // selects the second.
            if (userCountryCode.equals("ae") || userCountryCode.toLowerCase().equals("")) {
                domainChoice = apiDomains[0];
            } else {
                domainChoice = apiDomains[1];
            }
            // Builds a GET URL with ten key=value pairs: country, request type and app status go
            // in as plain text; language, country source, device id, server and regular-server
            // flag are base64 encoded; the token goes in raw.
            URL web = new URL(base + domainChoice + "/" + apiFilename + "?" +
                    apiKeys[0] + "=" + userCountryCode + "&" +
                    apiKeys[1] + "=" + new String(Base64Encoder.encode(userLanguage.toLowerCase().getBytes())) + "&" +
                    apiKeys[2] + "=v." + "3.1.08" + "&" +
                    apiKeys[3] + "=" + requestType + "&" +
                    apiKeys[4] + "=" + new String(Base64Encoder.encode(countrySource.getBytes())) + "&" +
                    apiKeys[5] + "=" + new String(Base64Encoder.encode(ICSOpenVPNApplication.preferences.getString("android_id", "").getBytes())) + "&" +
                    apiKeys[6] + "=" + new String(Base64Encoder.encode(serverIp.getBytes())) + "&" +
                    apiKeys[7] + "=" + NativeUtils.getAppStatus() + "&" +
                    apiKeys[8] + "=" + new String(Base64Encoder.encode(String.valueOf(ProfileListFragment.regularServer).getBytes())) + "&" +
                    apiKeys[9] + "=" + apiToken);

            // Delegates to the default verifier, so host names are checked the same way as without
            // this object.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

            // The connection is wrapped for Firebase performance monitoring; the cast needs an
            // https URL, and any other scheme throws and falls to the catch block.
            HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(web.openConnection());
            // Five second limits on connecting and reading keep a dead host from stalling the
            // background task for long.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setHostnameVerifier(hostnameVerifier);
            connection.connect();

            // Lines are joined with no separator, which suits a single base64 body.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                data += line;
            }
            reader.close();

            // The body is base64 decoded and read as UTF-8; a body that is not valid base64 throws
            // and goes to the reserve URL.
            data = new String(Base64Encoder.decode(data), "UTF-8");

            // Every "END" marker is stripped from the reply; an empty reply returns a random
            // reserve entry instead; any other reply is returned as it is.
            if (data.contains("END")) {
                data = data.replaceAll("END", "");
            } else if (data.length() == 0) {
                // Closing a BufferedReader that is already closed has no effect.
                reader.close();
                String[] reserveIps = reserveIP.split("/");
                Random rand = new Random();
                return reserveIps[rand.nextInt(reserveIps.length)];
            }

            reader.close();

            // After a successful API reply the stored error messages for the current server kind
            // are cleared; the "R" keys belong to the regular server.
            if (ProfileListFragment.regularServer) {
                ICSOpenVPNApplication.editor.putString("apiExceptionR", "");
                ICSOpenVPNApplication.editor.putString("gitExceptionR", "");
            } else {
                ICSOpenVPNApplication.editor.putString("apiException", "");
                ICSOpenVPNApplication.editor.putString("gitException", "");
            }
            ICSOpenVPNApplication.editor.commit();

            return data;
        } catch (Exception e) {
            if (ProfileListFragment.regularServer) {
                ICSOpenVPNApplication.editor.putString("apiExceptionR", e.getMessage());
            } else {
                ICSOpenVPNApplication.editor.putString("apiException", e.getMessage());
            }
            ICSOpenVPNApplication.editor.commit();

            try {
                serverKey = ICSOpenVPNApplication.preferences.getString("serverKey", "");

                // reserveUrl is gitLink joined with a filename, as passed in by selectProtocol.
                URL web = new URL(reserveUrl);

                HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(web.openConnection());

                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                data = readStream(connection.getInputStream());

                // The reserve reply must be a JSON object whose serverKey field is a
                // comma-separated server list; a missing key throws and falls to the reserve list.
                JSONObject responseJSON = new JSONObject(data);
                data = responseJSON.getString(serverKey);

                // One server is chosen at random, e.g. "s1,s2" gives each a one-in-two chance.
                String[] servers = data.split(",");
                Random rand = new Random();
                int index = rand.nextInt(servers.length);

                if (ProfileListFragment.regularServer) {
                    ICSOpenVPNApplication.editor.putString("gitExceptionR", "");
                } else {
                    ICSOpenVPNApplication.editor.putString("gitException", "");
                }
                return servers[index];

            } catch (Exception er) {
                if (ProfileListFragment.regularServer) {
                    ICSOpenVPNApplication.editor.putString("gitExceptionR", er.getMessage());
                } else {
                    ICSOpenVPNApplication.editor.putString("gitException", er.getMessage());
                }
                ICSOpenVPNApplication.editor.commit();

                String[] reserveIps = reserveIP.split("/");
                Random rand = new Random();
                return reserveIps[rand.nextInt(reserveIps.length)];
            }

        }
    }

    /**
     * Joins all lines without separators; if reading fails part way, what was read so far is
     * returned. The stream is not closed here.
     */
    public static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = "";

        StringBuilder responseStrBuilder = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                responseStrBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseStrBuilder.toString();
    }

    /**
     * Runs selectProtocol off the main thread, framed by ad setup: onPreExecute and onPostExecute
     * run on the UI thread before and after it. Started with no URLs, since doInBackground ignores
     * them.
     */
    private class ConfigLoadTask extends AsyncTask<URL, Integer, Long> {

        @Override
        protected Long doInBackground(URL... urls) {
            selectProtocol();
            return 0L;
        }


        @Override
        protected void onPostExecute(Long result) {
            // Ads not started in onPreExecute are started here, after the protocol and server have
            // been stored.
            if(!defaultAdEnabled) {
                ICSOpenVPNApplication.adManager.initAds(true, currentActivity);
            }
            // With in-app update enabled, the update callbacks call launchAfterDelay instead, so
            // MainActivity is not scheduled twice from here.
            if(!inAppUpdateEnabled)
                launchAfterDelay();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Entries 2 and 3 of the provider flags and the stored app key are passed on to the ad
            // manager.
            Boolean[] adFlags = AdManager.providerEnabled;
            ICSOpenVPNApplication.adManager.initApplovinSdk(currentActivity, adFlags[2], adFlags[3], ICSOpenVPNApplication.preferences.getString("ironsource_app_key", ""));
            if(defaultAdEnabled) {
                ICSOpenVPNApplication.adManager.initAds(true,currentActivity);
            }
        }
    }

    /**
     * Counts down from the loading time so launchAfterDelay waits only for what is left. Each tick
     * rounds up, e.g. 4200 ms left gives 5; onFinish sets 0. Example: with loading_time "5000" and
     * launch asked after about 2 s, the wait is about 3 s.
     */
    private void startCountdown(long seconds) {
        CountDownTimer countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownSeconds = ((millisUntilFinished / 1000) + 1);
            }

            @Override
            public void onFinish() {
                countdownSeconds = 0;
            }
        };
        countDownTimer.start();
    }

    /**
     * Returns false when there is no active network; a network that is known but not connected
     * also counts as offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnected();
    }



    /**
     * Asks the Play update service for update info. When a flexible update is offered, the flow
     * starts with request code 222 and launch is left to onActivityResult or the install listener;
     * when only other update types are allowed, launch goes ahead at once. With no update, or a
     * failed query, the countdown is reset to the full loading time before launch. If starting the
     * flow throws, nothing here launches.
     */
    private void registerInAppUpdate() {
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo result) {
                if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    if (result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.FLEXIBLE, currentActivity, 222);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    } else {
                        launchAfterDelay();
                    }
                }
                // No update available; any other availability goes on too
                if (result.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                    Log.e("inAppUpdate", "UPDATE_NOT_AVAILABLE: ");
                    // loading_time is in milliseconds and is turned into whole seconds, e.g.
                    // "5000" gives 5; a non-numeric value throws here.
                    countdownSeconds = Integer.parseInt(ICSOpenVPNApplication.preferences.getString("loading_time", "5000")) / 1000;
                    launchAfterDelay();
                }
            }
        });
        // This failure listener is attached to the task returned by a second getAppUpdateInfo()
        // call, not to appUpdateInfoTask.
        appUpdateManager.getAppUpdateInfo().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("inAppUpdate", "onFailure: ");
                countdownSeconds = Integer.parseInt(ICSOpenVPNApplication.preferences.getString("loading_time", "5000")) / 1000;
                launchAfterDelay();
            }
        });

        // Registered on every call, so the install listener hears the download progress of a
        // flexible update.
        appUpdateManager.registerListener(installStateListener);
    }

    private void unregisterInAppUpdate() {
        appUpdateManager.unregisterListener(installStateListener);
    }

    /**
     * A finished or failed download ends the wait: the listener removes itself and launch goes
     * ahead. Other install states are ignored.
     */
    private final InstallStateUpdatedListener installStateListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED || state.installStatus() == InstallStatus.FAILED) {
                unregisterInAppUpdate();
                launchAfterDelay();
            }
        }
    };

    /**
     * Stores device details read later in API requests. The stored android_id is kept unless it is
     * empty or a different non-empty id is read now: stored "" is replaced, stored X with current
     * Y becomes Y, and an empty current id leaves X.
     */
    @SuppressLint("HardwareIds")
    void recordDeviceInfo() {
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (ICSOpenVPNApplication.preferences.getString("android_id", "").length() == 0 || (!ICSOpenVPNApplication.preferences.getString("android_id", "").equals(android_id) && android_id.length() > 0))
            ICSOpenVPNApplication.editor.putString("android_id", android_id);
        ICSOpenVPNApplication.editor.putString("device", Build.MODEL);
        ICSOpenVPNApplication.editor.putString("app_name", "com.zalvedor");
        ICSOpenVPNApplication.editor.putString("os", String.valueOf(Build.VERSION.SDK_INT));
        ICSOpenVPNApplication.editor.putString("app_version", "3.1.08");
        ICSOpenVPNApplication.editor.commit();
    }

    /**
     * Entry point of the start flow from onCreate and the Try Again button. loading_time is turned
     * into seconds by integer division, e.g. "2500" gives 2. Once config has been loaded in this
     * process, MainActivity opens directly.
     */
    void initFlow() {
        long loadingTime = Integer.parseInt(ICSOpenVPNApplication.preferences.getString("loading_time", "5000")) / 1000;
        recordDeviceInfo();


        if (!configLoaded) {
            // The fetch finishes later, so the inAppUpdateEnable value read next is the one stored
            // by an earlier fetch, not by this one.
            fetchRemoteConfig();

            inAppUpdateEnabled = Boolean.parseBoolean(ICSOpenVPNApplication.preferences.getString("inAppUpdateEnable", "false"));
            if (!inAppUpdateStarted && inAppUpdateEnabled) {
                inAppUpdateStarted = true;
                registerInAppUpdate();
            }

            startCountdown(loadingTime);
        } else {
            openMainActivity();
        }
    }

    /**
     * A zero minimum fetch interval makes every call go to the server, and the defaults map is
     * empty. On success every listed key is copied into preferences and committed. The completion
     * listener fires on failure too, with the copy skipped, and the failure listener also fires,
     * so remoteConfigApplied makes initAppState and fetchLocation run once either way.
     */
    void fetchRemoteConfig() {
        remoteConfig =  FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSetting = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();
        remoteConfig.setConfigSettingsAsync(configSetting);
        HashMap<String, Object> defaultValue = new HashMap<>();
        remoteConfig.setDefaultsAsync(defaultValue);

        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    // Remote values are read as strings and parsed, so only "true", in any case,
                    // gives true.
                    ICSOpenVPNApplication.editor.putBoolean("admodule_log_enable", Boolean.parseBoolean(remoteConfig.getString("admodule_log_enable")));
                    ICSOpenVPNApplication.editor.putBoolean("defaultAd", Boolean.parseBoolean(remoteConfig.getString("defaultAd")));


                    // With empty defaults, a key missing from remote config is read as an empty
                    // string and overwrites what was stored before.
                    ICSOpenVPNApplication.editor.putString("google_banner_ad_id", remoteConfig.getString("google_banner_ad_id"));
                    ICSOpenVPNApplication.editor.putString("google_interstitial_ad_id", remoteConfig.getString("google_interstitial_ad_id"));
                    ICSOpenVPNApplication.editor.putString("google_reward_interstitial_ad_id", remoteConfig.getString("google_reward_interstitial_ad_id"));
                    ICSOpenVPNApplication.editor.putString("googleRewardedAdID", remoteConfig.getString("googleRewardedAdID"));
                    ICSOpenVPNApplication.editor.putString("google_rewarded_ad_request_time", remoteConfig.getString("google_rewarded_ad_request_time"));
                    ICSOpenVPNApplication.editor.putString("googleAd_interval", remoteConfig.getString("googleAd_interval"));
                    ICSOpenVPNApplication.editor.putString("rewardedAdList", remoteConfig.getString("rewardedAdList"));

                    ICSOpenVPNApplication.editor.putString("ironsource_app_key", remoteConfig.getString("ironsource_app_key"));
                    ICSOpenVPNApplication.editor.putString("ironsource_banner_ad_id", remoteConfig.getString("ironsource_banner_ad_id"));
                    ICSOpenVPNApplication.editor.putString("ironsource_interstitial_ad_id", remoteConfig.getString("ironsource_interstitial_ad_id"));

                    ICSOpenVPNApplication.editor.putString("applovin_sdk_key", remoteConfig.getString("applovin_sdk_key"));
                    ICSOpenVPNApplication.editor.putString("applovin_banner_ad_id", remoteConfig.getString("applovin_banner_ad_id"));
                    ICSOpenVPNApplication.editor.putString("applovin_interstitial_ad_id", remoteConfig.getString("applovin_interstitial_ad_id"));
                    ICSOpenVPNApplication.editor.putString("applovinRewardedAdID", remoteConfig.getString("applovinRewardedAdID"));

                    ICSOpenVPNApplication.editor.putString("amazonAd", remoteConfig.getString("amazonAd"));
                    ICSOpenVPNApplication.editor.putString("amazonRewardedSlotId", remoteConfig.getString("amazonRewardedSlotId"));
                    ICSOpenVPNApplication.editor.putString("amazonVideoInterSlotId", remoteConfig.getString("amazonVideoInterSlotId"));
                    ICSOpenVPNApplication.editor.putString("amazonInterSlotId", remoteConfig.getString("amazonInterSlotId"));
                    ICSOpenVPNApplication.editor.putString("amazonInterSlotIdForIronSource", remoteConfig.getString("amazonInterSlotIdForIronSource"));

                    ICSOpenVPNApplication.editor.putString("unityInterstitialAdUnitId", remoteConfig.getString("unityInterstitialAdUnitId"));
                    ICSOpenVPNApplication.editor.putString("unityRewardedAdUnitId", remoteConfig.getString("unityRewardedAdUnitId"));

                    ICSOpenVPNApplication.editor.putString("otherAd_interval", remoteConfig.getString("otherAd_interval"));
                    ICSOpenVPNApplication.editor.putString("other_rewarded_ad_request_time", remoteConfig.getString("other_rewarded_ad_request_time"));

                    ICSOpenVPNApplication.editor.putString("rewarded_ad_proto_list", remoteConfig.getString("rewarded_ad_proto_list"));
                    ICSOpenVPNApplication.editor.putString("transition_ad_proto_list", remoteConfig.getString("transition_ad_proto_list"));

                    ICSOpenVPNApplication.editor.putString("transitionAdList", remoteConfig.getString("transitionAdList"));
                    ICSOpenVPNApplication.editor.putString("transition_ad_show_interval", remoteConfig.getString("transition_ad_show_interval"));


                    ICSOpenVPNApplication.editor.putString("banner_ad_list", remoteConfig.getString("banner_ad_list"));
                    ICSOpenVPNApplication.editor.putString("interstitial_ad_list", remoteConfig.getString("interstitial_ad_list"));

                    ICSOpenVPNApplication.editor.putString("banner_proto_list", remoteConfig.getString("banner_proto_list"));
                    ICSOpenVPNApplication.editor.putString("interstitial_proto_list", remoteConfig.getString("interstitial_proto_list"));

                    ICSOpenVPNApplication.editor.putString("connected_ad_list", remoteConfig.getString("connected_ad_list"));
                    ICSOpenVPNApplication.editor.putString("connected_ad_proto_list", remoteConfig.getString("connected_ad_proto_list"));

                    ICSOpenVPNApplication.editor.putString("disconnected_ad_list", remoteConfig.getString("disconnected_ad_list"));
                    ICSOpenVPNApplication.editor.putString("disconnected_ad_proto_list", remoteConfig.getString("disconnected_ad_proto_list"));

                    // Stored as a string in milliseconds and parsed as an integer by initFlow and
                    // the update callbacks.
                    ICSOpenVPNApplication.editor.putString("loading_time", remoteConfig.getString("loading_time"));
                    ICSOpenVPNApplication.editor.putString("loading_ad_list", remoteConfig.getString("loading_ad_list"));
                    ICSOpenVPNApplication.editor.putString("loading_ad_proto_list", remoteConfig.getString("loading_ad_proto_list"));
                    ICSOpenVPNApplication.editor.putString("loading_ad_interval", remoteConfig.getString("loading_ad_interval"));
                    ICSOpenVPNApplication.editor.putString("interstitial_Ad_Time",remoteConfig.getString("interstitial_Ad_Time"));
                    ICSOpenVPNApplication.editor.putString("bannerAdTime",remoteConfig.getString("bannerAdTime"));


                    ICSOpenVPNApplication.editor.putString("facebookBannerAdID", remoteConfig.getString("facebookBannerAdID"));
                    ICSOpenVPNApplication.editor.putString("facebookInterstitialAdID", remoteConfig.getString("facebookInterstitialAdID"));

                    // Read as a number; a missing key gives 0.
                    ICSOpenVPNApplication.editor.putLong("cache_clear_time", remoteConfig.getLong("cache_clear_time"));
                    ICSOpenVPNApplication.editor.putBoolean("exclusion_test_enable", Boolean.parseBoolean(remoteConfig.getString("exclusion_test_enable")));

                    ICSOpenVPNApplication.editor.putString("maintenanceMode", remoteConfig.getString("maintenanceMode"));
                    ICSOpenVPNApplication.editor.putString("maintenanceMessage", remoteConfig.getString("maintenanceMessage"));

                    ICSOpenVPNApplication.editor.putBoolean("proto_request", Boolean.parseBoolean(remoteConfig.getString("proto_request")));
                    ICSOpenVPNApplication.editor.putString("defult_proto_list", remoteConfig.getString("defult_proto_list"));
                    ICSOpenVPNApplication.editor.putString("defult_proto_sdk_list", remoteConfig.getString("defult_proto_sdk_list"));

                    ICSOpenVPNApplication.editor.putString("black_proto_list", remoteConfig.getString("black_proto_list"));

                    ICSOpenVPNApplication.editor.putString("defult_failover_git_filename", remoteConfig.getString("defult_failover_git_filename"));
                    ICSOpenVPNApplication.editor.putString("all_proto_failover_IP_list", remoteConfig.getString("all_proto_failover_IP_list"));
                    ICSOpenVPNApplication.editor.putString("all_proto_failover_git_link", remoteConfig.getString("all_proto_failover_git_link"));
                    ICSOpenVPNApplication.editor.putString("all_proto_git_filename_list", remoteConfig.getString("all_proto_git_filename_list"));

                    ICSOpenVPNApplication.editor.putString("api_ip", remoteConfig.getString("api_ip"));
                    // Stored under a different name than the remote key; initAppState reads the
                    // stored name.
                    ICSOpenVPNApplication.editor.putString("location_API_hit_days", remoteConfig.getString("location_API_hit_in_days"));

                    ICSOpenVPNApplication.editor.putString("sendAnalytics", remoteConfig.getString("sendAnalytics"));


                    ICSOpenVPNApplication.editor.putString("api_keys", remoteConfig.getString("api_keys"));
                    ICSOpenVPNApplication.editor.putString("api_domain", remoteConfig.getString("api_domain"));
                    ICSOpenVPNApplication.editor.putString("api_proto", remoteConfig.getString("api_proto"));
                    ICSOpenVPNApplication.editor.putString("api_filename", remoteConfig.getString("api_filename"));
                    ICSOpenVPNApplication.editor.putString("location_priority", remoteConfig.getString("location_priority"));

                    ICSOpenVPNApplication.editor.putString("blockedCountries", remoteConfig.getString("blockedCountries"));

                    // The stored key name differs from the remote key name here too.
                    ICSOpenVPNApplication.editor.putString("analytics_Time", remoteConfig.getString("analyticsTime"));
                    ICSOpenVPNApplication.editor.putString("serverKey", remoteConfig.getString("serverKey"));
                    ICSOpenVPNApplication.editor.putString("locationAPI", remoteConfig.getString("locationAPI"));
                    ICSOpenVPNApplication.editor.putString("analyticsAPI", remoteConfig.getString("analyticsAPI"));
                    ICSOpenVPNApplication.editor.putString("feedbackAPI", remoteConfig.getString("feedbackAPI"));
                    ICSOpenVPNApplication.editor.putString("deffult_failover_IP", remoteConfig.getString("deffult_failover_IP"));
                    ICSOpenVPNApplication.editor.putString("anaPackageAPI", remoteConfig.getString("anaPackageAPI"));
                    ICSOpenVPNApplication.editor.putString("excludedPackageList", remoteConfig.getString("excludedPackageList"));
                    ICSOpenVPNApplication.editor.putString("excludeWordList", remoteConfig.getString("excludeWordList"));
                    ICSOpenVPNApplication.editor.putString("excludeSourceList", remoteConfig.getString("excludeSourceList"));
                    ICSOpenVPNApplication.editor.putString("pingURL", remoteConfig.getString("pingURL"));
                    ICSOpenVPNApplication.editor.putString("checkLiveApp", remoteConfig.getString("checkLiveApp"));

                    ICSOpenVPNApplication.editor.putString("freetimeEnable", remoteConfig.getString("freetimeEnable"));
                    ICSOpenVPNApplication.editor.putString("freetimeButtonText", remoteConfig.getString("freetimeButtonText"));
                    ICSOpenVPNApplication.editor.putString("freetimeAdText", remoteConfig.getString("freetimeAdText"));
                    ICSOpenVPNApplication.editor.putString("freetimeDuration", remoteConfig.getString("freetimeDuration"));
                    ICSOpenVPNApplication.editor.putString("freetimeAdInterval", remoteConfig.getString("freetimeAdInterval"));
                    ICSOpenVPNApplication.editor.putString("freetimeInterstitialAdList", remoteConfig.getString("freetimeInterstitialAdList"));
                    ICSOpenVPNApplication.editor.putString("freetimeInterstitialAdProtoList", remoteConfig.getString("freetimeInterstitialAdProtoList"));
                    ICSOpenVPNApplication.editor.putString("freetimeNotificationTime", remoteConfig.getString("freetimeNotificationTime"));
                    ICSOpenVPNApplication.editor.putString("freetimeInitialDuration", remoteConfig.getString("freetimeInitialDuration"));

                    ICSOpenVPNApplication.editor.putString("inAppUpdateEnable", remoteConfig.getString("inAppUpdateEnable"));

                    ICSOpenVPNApplication.editor.putString("freetimeButtonEnable", remoteConfig.getString("freetimeButtonEnable"));

                    ICSOpenVPNApplication.editor.commit();
                }

                // Reached on success and on unsuccessful completion; the flag makes the rest of
                // the flow start once.
                if (!remoteConfigApplied) {
                    remoteConfigApplied = true;
                    initAppState();
                    fetchLocation();
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                if (!remoteConfigApplied) {
                    remoteConfigApplied = true;
                    initAppState();
                    fetchLocation();
                }
            }
        });
    }

    /**
     * POSTs a small JSON body with app name, device id and app version and takes "countryCode"
     * from the reply, lowercased. On success it records the time, so the next API call waits
     * locationHitDays. On any failure the error is swallowed, userCountryCode is left unchanged
     * and no time is stored, so the API is asked again on the next pass.
     */
    void requestCountryFromApi(String url) {
        HttpsURLConnection urlConnection = null;
        DataOutputStream printout = null;

        try {
            URL web = new URL(url);
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

            // Built by string concatenation from stored values, with no escaping of those values.
            String otherParameters = "{\n" +
                    " \"app_name\":\"" + ICSOpenVPNApplication.preferences.getString("app_name", "") + "\",\n" +
                    "  \"device_id\":\"" + ICSOpenVPNApplication.preferences.getString("android_id", "") + "\",\n" +
                    "  \"app_version\":\"" + ICSOpenVPNApplication.preferences.getString("app_version", "") + "\"\n" +
                    "  }"; // its should be JSON
            // Content-Length is the byte count of the body in the default charset.
            int wordLength = otherParameters.getBytes().length;
            urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(web.openConnection());
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Length", "" + wordLength);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setHostnameVerifier(hostnameVerifier);

            printout = new DataOutputStream(urlConnection.getOutputStream());
            printout.writeBytes(otherParameters);
            printout.flush();
            printout.close();

            // Reads at most 10000 characters; a longer reply is cut off and fails JSON parsing.
            String response = readUtf8(urlConnection.getInputStream(), 10000);
            JSONObject jsonObject = new JSONObject(response);
            userCountryCode = jsonObject.getString("countryCode").toLowerCase();
            // countrySource changes only when the API returned a non-empty code.
            if (userCountryCode.length() > 0) countrySource = "API";
            urlConnection.disconnect();
            // Stored in the same format that initAppState parses back when computing days since
            // the last hit.
            ICSOpenVPNApplication.editor.putString("location_API_hit", currentTimestamp());
            ICSOpenVPNApplication.editor.commit();
            return;

        } catch (Exception e) {
        }

        // Only reached after a failure, because the success path returns; cleanup errors are
        // ignored.
        try {
            if (urlConnection != null) {
                urlConnection.disconnect();
                urlConnection = null;
            }
            if (printout != null) {
                printout.flush();
                printout.close();
                printout = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks config as loaded, then takes one of three paths: a maintenance dialog when online and
     * maintenanceMode is "true", a retry dialog when offline or no default failover IP is stored,
     * otherwise a background job that resolves the country, applies the blocked-country check and
     * protocol defaults and starts ConfigLoadTask. Config arrays are reloaded only when
     * maintenanceMode is exactly "false".
     */
    void initAppState() {
        configLoaded = true;
        if (ICSOpenVPNApplication.preferences.getString("maintenanceMode", "false").equals("false")) {
            apiKeys = ICSOpenVPNApplication.preferences.getString("api_keys", "").split(",");
            apiDomains = ICSOpenVPNApplication.preferences.getString("api_domain", "").split(",");
            apiProtos = ICSOpenVPNApplication.preferences.getString("api_proto", "").split(",");
            apiFilename = ICSOpenVPNApplication.preferences.getString("api_filename", "");
            locationApiUrl = ICSOpenVPNApplication.preferences.getString("locationAPI", "");
            protoRequest = ICSOpenVPNApplication.preferences.getBoolean("proto_request", true);
            locationPriority = ICSOpenVPNApplication.preferences.getString("location_priority", "");
            // The stored location_API_hit_days must hold an integer.
            locationHitDays = Integer.parseInt(ICSOpenVPNApplication.preferences.getString("location_API_hit_days", "3"));
            blockedCountries = ICSOpenVPNApplication.preferences.getString("blockedCountries", "").split(",");

        }

        // Cleared before the dialogs below, so onCreate sees only the flags set by this pass.
        maintenanceShown = connectionDialogShown = false;

        if (isNetworkConnected() && ICSOpenVPNApplication.preferences.getString("maintenanceMode", "false").equals("true")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.CustomAlertDialog);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Warning");
            builder.setCancelable(false);
            builder.setMessage(ICSOpenVPNApplication.preferences.getString("maintenanceMessage", ""));
            builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // finish then System.exit ends the process, so no later step of the flow runs.
                    finish();
                    System.exit(0);
                }
            });
            maintenanceShown = true;
            if (!currentActivity.isFinishing()) builder.show();
        } else if (!isNetworkConnected() || ICSOpenVPNApplication.preferences.getString("deffult_failover_IP", "").length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.CustomAlertDialog);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Warning");
            builder.setCancelable(false);
            builder.setMessage("Please check your internet connection");
            builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Both flags are cleared so initFlow fetches config again and initAppState
                    // runs anew.
                    configLoaded = false;
                    remoteConfigApplied = false;
                    initFlow();
                }
            });
            connectionDialogShown = true;
            if (!currentActivity.isFinishing()) builder.show();

        } else {
            // Runs off the main thread: it resolves the country, checks it against the blocked
            // countries, applies protocol defaults, then starts ConfigLoadTask.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    String locationApi = ICSOpenVPNApplication.preferences.getString("locationAPI", "");
                    if (locationApi.length() == 0) {
                        locationApi = locationApiUrl;
                        // With no location API at all, the country comes from the SIM.
                        if (locationApi.length() == 0) {
                            locationPriority = "";
                        }
                    }
                    try {
                        // Defaults to 1 if either date fails to parse. The stored default
                        // "01/01/2000 00:00:00" gives a large count, so the first pass with
                        // priority "api" calls the API. Example: a hit 4 days ago with
                        // locationHitDays 3 gives 4 ≥ 3, so the country is looked up again; 1 day
                        // ago uses the SIM.
                        long daysSinceHit = 1;
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                        try {
                            Date now = dateFormat.parse(currentTimestamp());
                            Date lastHit = dateFormat.parse(ICSOpenVPNApplication.preferences.getString("location_API_hit", "01/01/2000 00:00:00"));

                            daysSinceHit = daysBetween(lastHit, now);
                        } catch (Exception e) {
                        }


                        if (daysSinceHit >= locationHitDays) {
                            if (locationPriority.equals("api")) {
                                requestCountryFromApi(locationApi);
                            } else {
                                // When the window has passed and the priority is not "api", the
                                // SIM country is used, with "Unknown" when the SIM gives none.
                                userCountryCode = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
                                countrySource = "Sim";
                                if (userCountryCode.length() == 0) userCountryCode = "Unknown";
                            }
                        } else {
                            // Inside the window the SIM country is used, falling back to the code
                            // stored by an earlier pass, marked "Store".
                            userCountryCode = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
                            countrySource = "Sim";
                            if (userCountryCode.length() == 0) {
                                userCountryCode = ICSOpenVPNApplication.preferences.getString("CountryCode", "");
                                countrySource = "Store";
                            }
                        }
                    } catch (Exception e) {
                    }

                    // A still-empty country is asked of the SIM once more; any non-empty code,
                    // "Unknown" included, is saved for later passes.
                    if (userCountryCode.length() == 0) {
                        userCountryCode = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
                        countrySource = "Sim";
                    } else {
                        ICSOpenVPNApplication.editor.putString("CountryCode", userCountryCode);
                        ICSOpenVPNApplication.editor.commit();
                    }

                    // Posted to the UI thread, because dialogs must be shown there; this
                    // background job goes on without waiting.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // If maintenanceMode held neither value, blockedCountries is
                                // still null. The exception is caught and the check is skipped.
                                // There is no break or return, so each match shows a dialog. The
                                // protocol defaults below are still applied, but the config task
                                // and the main screen do not start.
                                for (String blockedCountry : blockedCountries) {
                                    if (userCountryCode.equals(blockedCountry.toLowerCase())) {
                                        ICSOpenVPNApplication.editor.putString("blockedCountryCode", userCountryCode);
                                        ICSOpenVPNApplication.editor.commit();

                                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                                        builder.setTitle("Warning");
                                        builder.setCancelable(false);
                                        builder.setMessage("Service is unavailable in your region");
                                        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                                System.exit(0);
                                            }
                                        });

                                        if (!currentActivity.isFinishing()) builder.show();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    });

                    // Any status other than 0 ends the process instead of loading config.
                    if (NativeUtils.getAppStatus() == 0) {
                        protoRequest = ICSOpenVPNApplication.preferences.getBoolean("proto_request", true);
                        defaultProtoSdks = ICSOpenVPNApplication.preferences.getString("defult_proto_sdk_list", "").split("/");
                        defaultProtos = ICSOpenVPNApplication.preferences.getString("defult_proto_list", "").split("/");
                        blackProtos = ICSOpenVPNApplication.preferences.getString("black_proto_list", "").split("/");
                        // A stored protocol is dropped when it equals "P" plus a black-listed
                        // entry, e.g. black list "5/7" clears a stored "P7", so selectProtocol
                        // picks a protocol afresh.
                        for (String blackProto : blackProtos) {
                            if (("P" + blackProto).equals(ICSOpenVPNApplication.preferences.getString("currentProto", ""))) {
                                ICSOpenVPNApplication.editor.putString("currentProto", "");
                                ICSOpenVPNApplication.editor.commit();
                            }
                        }
                        // Each entry i of the SDK list is a comma list of API levels; a match, or
                        // an empty item, stores defaultProtos[i], and later matches overwrite
                        // earlier ones. Example: SDK list "28,29/30" with protocols "5/7" gives
                        // "7" on level 30 and writes nothing on level 26. A non-numeric level or a
                        // short protocol list throws, ending the loop.
                        try {
                            for (int i = 0; i < defaultProtoSdks.length; i++) {
                                String[] defaultProtoSdkSplit = defaultProtoSdks[i].split(",");
                                for (String s : defaultProtoSdkSplit) {
                                    if (s.equals("")) {
                                        ICSOpenVPNApplication.editor.putString("defultProtocol", defaultProtos[i]);
                                        ICSOpenVPNApplication.editor.commit();
                                        break;
                                    }
                                    if (Build.VERSION.SDK_INT == Integer.parseInt(s)) {
                                        ICSOpenVPNApplication.editor.putString("defultProtocol", defaultProtos[i]);
                                        ICSOpenVPNApplication.editor.commit();
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }

                        gitFilenames = ICSOpenVPNApplication.preferences.getString("all_proto_git_filename_list", "").split(",");
                        failoverIps = ICSOpenVPNApplication.preferences.getString("all_proto_failover_IP_list", "").split(",");
                        gitLink = ICSOpenVPNApplication.preferences.getString("all_proto_failover_git_link", "");
                        // Set before ConfigLoadTask starts, because its onPreExecute and
                        // onPostExecute read it.
                        defaultAdEnabled = ICSOpenVPNApplication.preferences.getBoolean("defaultAd", false);
                        // Started on the UI thread, after the blocked-country check; a blocked
                        // country goes no further than its dialog.
                        runOnUiThread(new Runnable() {
                            // Runs after the blocked-country check posted above, since the UI
                            // thread handles posted runnables in order, so a code it committed is
                            // already visible here.
                            @Override
                            public void run() {
                                if (ICSOpenVPNApplication.preferences.getString("blockedCountryCode", "").length() == 0)
                                    new ConfigLoadTask().execute();
                            }
                        });
                    } else {
                        finish();
                        System.exit(0);
                    }
                }
            });
        }
    }

    /**
     * Picks the protocol and makes sure a server string for it is stored: serverIPSS for P1,
     * serverIPSSH for P3 with udpMode "false", serverIPUDP for P5, P7 and P8 with udpMode "true".
     * With protoRequest it keeps the stored protocol or asks the server for one; otherwise it uses
     * defultProtocol. It does network I/O through resolveServer and runs in ConfigLoadTask's
     * background step.
     */
    public void selectProtocol() {
        protoRequest = ICSOpenVPNApplication.preferences.getBoolean("proto_request", true);

        gitFilenames = ICSOpenVPNApplication.preferences.getString("all_proto_git_filename_list", "").split(",");
        failoverIps = ICSOpenVPNApplication.preferences.getString("all_proto_failover_IP_list", "").split(",");
        gitLink = ICSOpenVPNApplication.preferences.getString("all_proto_failover_git_link", "");
        if (protoRequest) {
            String gitFilename = ICSOpenVPNApplication.preferences.getString("defult_failover_git_filename", "");
            String failoverIp = ICSOpenVPNApplication.preferences.getString("deffult_failover_IP", "");

            if (ICSOpenVPNApplication.preferences.getString("currentProto", "").length() == 0) {
                String serverIp = "";

                // With no stored protocol the server chooses. A reply of three or more
                // space-separated tokens starts with a protocol tag, e.g. "P5 B C" goes to
                // serverIPUDP with currentProto "P5"; a "P3" reply goes to serverIPSSH. A shorter
                // reply is stored whole as a P1 server.
                serverIp = resolveServer(apiProtos[6], gitLink + gitFilename, failoverIp, "");
                String[] serverItems = serverIp.split(" ");
                if (serverItems.length > 2) {
                    if (serverItems[0].equals("P3")) {
                        ICSOpenVPNApplication.editor.putString("serverIPSSH", serverIp);
                        ICSOpenVPNApplication.editor.putString("udpMode", "false");
                    } else {
                        ICSOpenVPNApplication.editor.putString("serverIPUDP", serverIp);
                        ICSOpenVPNApplication.editor.putString("udpMode", "true");
                    }
                    ICSOpenVPNApplication.editor.putString("currentProto", serverItems[0]);
                    ICSOpenVPNApplication.editor.commit();
                } else {
                    ICSOpenVPNApplication.editor.putString("serverIPSS", serverIp);
                    ICSOpenVPNApplication.editor.putString("udpMode", "false");
                    ICSOpenVPNApplication.editor.putString("currentProto", "P1");
                    ICSOpenVPNApplication.editor.commit();
                }
                currentProto = ICSOpenVPNApplication.preferences.getString("currentProto", "");
            } else {
                currentProto = ICSOpenVPNApplication.preferences.getString("currentProto", "");
                // P1 reuses the stored serverIPSS and asks with type "1" only when none is stored.
                if (currentProto.equals("P1")) {
                    gitFilename = gitFilenames[4];
                    failoverIp = failoverIps[4];

                    String serverIp_ss = ICSOpenVPNApplication.preferences.getString("serverIPSS", "");
                    if (serverIp_ss.length() == 0) {
                        serverIp_ss = resolveServer("1", gitLink + gitFilename, failoverIp, "");
                        ICSOpenVPNApplication.editor.putString("serverIPSS", serverIp_ss);
                    }
                    ICSOpenVPNApplication.editor.putString("udpMode", "false");
                    ICSOpenVPNApplication.editor.commit();
                } else if (currentProto.equals("P3")) {
                    // P3 asks with type "3" only when no SSH server is stored; otherwise nothing
                    // is written.
                    if (ICSOpenVPNApplication.preferences.getString("serverIPSSH", "").length() == 0) {
                        gitFilename = gitFilenames[0];
                        failoverIp = failoverIps[0];

                        String serverIp_ss = ICSOpenVPNApplication.preferences.getString("serverIPSSH", "");
                        if (serverIp_ss.length() == 0) {
                            serverIp_ss = resolveServer("3", gitLink + gitFilename, failoverIp, "");
                            ICSOpenVPNApplication.editor.putString("serverIPSSH", serverIp_ss);
                        }

                        ICSOpenVPNApplication.editor.putString("udpMode", "false");
                        ICSOpenVPNApplication.editor.commit();
                    }
                } else {
                    // The UDP slot is shared, so a stored string without the current tag, e.g. one
                    // for P5 while currentProto is P7, is fetched again. A tag other than P5, P7
                    // or P8 keeps the default filename and failover IP and asks with an empty
                    // type.
                    if (!ICSOpenVPNApplication.preferences.getString("serverIPUDP", "").contains(currentProto)) {
                        String serverIp_ss = "";
                        String requestType = "";
                        if (currentProto.equals("P5")) {
                            gitFilename = gitFilenames[1];
                            failoverIp = failoverIps[1];
                            requestType = "5";
                        } else if (currentProto.equals("P7")) {
                            gitFilename = gitFilenames[2];
                            failoverIp = failoverIps[2];
                            requestType = "7";
                        } else if (currentProto.equals("P8")) {
                            gitFilename = gitFilenames[3];
                            failoverIp = failoverIps[3];
                            requestType = "8";
                        }
                        serverIp_ss = resolveServer(requestType, gitLink + gitFilename, failoverIp, "");
                        ICSOpenVPNApplication.editor.putString("serverIPUDP", serverIp_ss);
                        ICSOpenVPNApplication.editor.putString("udpMode", "true");
                        ICSOpenVPNApplication.editor.commit();
                    }
                }
            }
        } else {
            String serverIp_ss = "";
            // The tag comes from the default protocol number, e.g. "5" gives "P5".
            currentProto = "P" + ICSOpenVPNApplication.preferences.getString("defultProtocol", "");
            String gitFilename = "";
            String failoverIp = "";
            String defaultProtocol = ICSOpenVPNApplication.preferences.getString("defultProtocol", "");

            // Each protocol number maps to the same list indices as in the request mode: 1 to
            // index 4, 3 to index 0, 5, 7 and 8 to 1, 2 and 3.
            if (ICSOpenVPNApplication.preferences.getString("defultProtocol", "").equals("1")) {
                gitFilename = gitFilenames[4];
                failoverIp = failoverIps[4];

                String serverIp_s = ICSOpenVPNApplication.preferences.getString("serverIPSS", "");
                if (serverIp_s.length() == 0) {
                    serverIp_ss = resolveServer(defaultProtocol, gitLink + gitFilename, failoverIp, "");
                    ICSOpenVPNApplication.editor.putString("serverIPSS", serverIp_ss);
                }
                ICSOpenVPNApplication.editor.putString("currentProto", "P1");
                ICSOpenVPNApplication.editor.putString("udpMode", "false");
                ICSOpenVPNApplication.editor.commit();

            } else if (defaultProtocol.equals("3")) {
                // For protocol 3, currentProto and udpMode are written only when no SSH server is
                // stored yet.
                if (ICSOpenVPNApplication.preferences.getString("serverIPSSH", "").length() == 0) {
                    gitFilename = gitFilenames[0];
                    failoverIp = failoverIps[0];

                    String serverIp_s = ICSOpenVPNApplication.preferences.getString("serverIPSSH", "");
                    if (serverIp_s.length() == 0) {
                        serverIp_ss = resolveServer(defaultProtocol, gitLink + gitFilename, failoverIp, "");
                        ICSOpenVPNApplication.editor.putString("serverIPSSH", serverIp_ss);
                    }
                    ICSOpenVPNApplication.editor.putString("currentProto", "P3");
                    ICSOpenVPNApplication.editor.putString("udpMode", "false");
                    ICSOpenVPNApplication.editor.commit();
                }
            } else {
                // As in the request mode, the shared UDP slot is fetched again only when it lacks
                // the wanted tag.
                if (!ICSOpenVPNApplication.preferences.getString("serverIPUDP", "").contains("P" + defaultProtocol)) {
                    if (defaultProtocol.equals("5")) {
                        gitFilename = gitFilenames[1];
                        failoverIp = failoverIps[1];
                    } else if (defaultProtocol.equals("7")) {
                        gitFilename = gitFilenames[2];
                        failoverIp = failoverIps[2];
                    } else if (defaultProtocol.equals("8")) {
                        gitFilename = gitFilenames[3];
                        failoverIp = failoverIps[3];
                    }
                    serverIp_ss = resolveServer(defaultProtocol, gitLink + gitFilename, failoverIp, "");
                    ICSOpenVPNApplication.editor.putString("currentProto", "P" + defaultProtocol);
                    ICSOpenVPNApplication.editor.putString("serverIPUDP", serverIp_ss);
                    ICSOpenVPNApplication.editor.putString("udpMode", "true");
                    ICSOpenVPNApplication.editor.commit();
                }
            }
        }
    }

    /**
     * Opens MainActivity once the countdown time is left; countdownSeconds 0 posts it at once. The
     * no-argument Handler binds to the calling thread's looper, so callers must be on such a
     * thread; the callers here are the post-execute step and the update and dialog callbacks.
     */
    void launchAfterDelay() {
        long loadingTime = countdownSeconds * 1000;
        if (loadingTime >= 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    openMainActivity();
                }
            }, loadingTime);
        } else {
            openMainActivity();
        }
    }

    /**
     * Reads up to length characters as UTF-8 and stops early at end of stream, e.g. a
     * 300-character reply with length 10000 returns those 300. Anything beyond length is left
     * unread.
     */
    public String readUtf8(InputStream stream, int length) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[length];
        int read = 0, count;
        while (read < length && (count = reader.read(buffer, read, length - read)) > 0) read += count;
        return new String(buffer, 0, read);
    }

    /**
     * Local time in the "MM/dd/yyyy HH:mm:ss" form that initAppState parses back.
     */
    String currentTimestamp() {
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        Calendar c = Calendar.getInstance();
        return df.format(c.getTime());
    }

    /**
     * Sets up the screen and runs three start checks in order, stopping at the first that fails:
     * the installer must be the Play Store, Play services must be available, and no blocked
     * country code may be stored. A failure shows a dialog that only exits; the first two also
     * offer Reinstall. When all pass, the flags left by an earlier dialog are cleared and initFlow
     * starts.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = SplashActivity.this;
        setContentView(R.layout.activity_splash);
        TextView tvVersion = findViewById(R.id.app_version);
        tvVersion.setText("V. 3.1.08");

        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Build.VERSION_CODES.O is API level 26; on that level the orientation is not locked to
        // portrait.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {
            String packageName = getPackageName();

            String installer = "";
            String sweetAlertDialogMessage = "";
            String sweetAlertDialogTitle = "";

            // Returns null for an app installed outside a store, and equals on null gives false,
            // so that case also fails the check.
            installer = getPackageManager().getInstallerPackageName(packageName);
            if (!"com.android.vending".equals(installer)) {
                installerError = true;
                sweetAlertDialogMessage = "The app " + getString(R.string.app) + " must be reinstalled from the Google Play Store";
                sweetAlertDialogTitle = "Failed!";
            }

            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(currentActivity);
            if (!installerError && result != ConnectionResult.SUCCESS) {
                installerError = true;
                sweetAlertDialogMessage = "The app " + getString(R.string.app) + " must be reinstalled from the Google Play Store";
                sweetAlertDialogTitle = "Failed!";
            }

            // The code stored by initAppState's blocked-country check persists, so later launches
            // stop here before any network request.
            if (!installerError && ICSOpenVPNApplication.preferences.getString("blockedCountryCode", "").length() > 0) {
                installerError = true;
                sweetAlertDialogTitle = "Not supported!";
                sweetAlertDialogMessage = "The services of the app " + getString(R.string.app) + " are not available in your region";
            }

            if (installerError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(sweetAlertDialogTitle);
                builder.setCancelable(false);
                builder.setMessage(sweetAlertDialogMessage);
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });
                // Only the installer and Play services failures are titled "Failed!", so only they
                // offer Reinstall.
                if (sweetAlertDialogTitle.equals("Failed!")) {
                    builder.setNegativeButton("Reinstall", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            try {
                                // Opens the store app and falls back to the web page when no app
                                // handles the market URI; the process then ends.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                            finish();
                            System.exit(0);
                        }
                    });
                }

                if (!currentActivity.isFinishing()) builder.show();

            } else {
                // A dialog shown on an earlier pass left config marked as loaded; clearing the
                // flags makes initFlow fetch again instead of jumping to MainActivity.
                if (connectionDialogShown || maintenanceShown) {
                    remoteConfigApplied = false;
                    configLoaded = false;
                }
                initFlow();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 222 is the one registerInAppUpdate passes. A cancelled or failed update flow
     * goes on to launch with a toast; an accepted one leaves launch to the install listener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 222) {
            if (resultCode != RESULT_OK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launchAfterDelay();
                        Toast.makeText(currentActivity, "Update canceled.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Opens MainActivity only when online or when MainActivity reports "Connected"; otherwise
     * nothing happens and the splash screen stays. The splash activity is not finished here.
     */
    public void openMainActivity() {
        if (isNetworkConnected() || MainActivity.statusMessage.equals("Connected")) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Fills the four location fields on a background thread, from the location API when the
     * priority is "api", otherwise from the SIM. On an API failure the fields become "Unknown"
     * only if no country is known yet, so values from an earlier pass are kept; a reply with a
     * country but no "city" keeps the new country and the earlier other fields.
     */
    void fetchLocation() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (ICSOpenVPNApplication.preferences.getString("locationAPI", "").length() > 0) {
                    locationApiUrl = ICSOpenVPNApplication.preferences.getString("locationAPI", "");
                }
                locationPriority = ICSOpenVPNApplication.preferences.getString("location_priority", "");

                if (locationPriority.equals("api")) {
                    try {
                        URL web = new URL(locationApiUrl);
                        HostnameVerifier hostnameVerifier = new HostnameVerifier() {

                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                            }
                        };

                        HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(web.openConnection());
                        connection.setReadTimeout(5000);
                        connection.setConnectTimeout(5000);
                        connection.setRequestMethod("GET");
                        connection.setDoInput(true);
                        connection.setHostnameVerifier(hostnameVerifier);
                        connection.connect();

                        String data = readStream(connection.getInputStream());

                        JSONObject responseJSON = new JSONObject(data);

                        locationCountry = responseJSON.getString("countryCode");
                        locationCity = responseJSON.getString("city");
                        locationIsp = responseJSON.getString("isp");
                        locationQuery = responseJSON.getString("query");

                    } catch (Exception e) {
                        if (locationCountry.length() == 0) {
                            locationCountry = "Unknown";
                            locationCity = "Unknown";
                            locationIsp = "Unknown";
                            locationQuery = "Unknown";
                        }
                    }
                } else {
                    locationCountry = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
                    // The SIM gives only a country, so the other fields are always "Unknown" on
                    // this path.
                    if (locationCountry.length() == 0) locationCountry = "Unknown";
                    locationCity = "Unknown";
                    locationIsp = "Unknown";
                    locationQuery = "Unknown";
                }
            }
        });
    }
}
