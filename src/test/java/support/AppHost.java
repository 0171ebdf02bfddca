package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.zalvedor.Ads.SplashActivity;
import com.zalvedor.activities.MainActivity;
import com.zalvedor.core.OpenVPNService;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.LocalApiServer;

/**
 * Plays the app's host for the example and the tests: the local stand-in servers with the
 * settings the remote config gives, the install source, and the activities and service that the
 * app starts.
 */
public final class AppHost {
    public static LocalApiServer api;
    public static ServerSocket vpnServer;
    public static OpenVPNService service;

    /** Starts the stand-in servers: two P5 servers that accept connections, and the settings. */
    public static LocalApiServer startServers() throws Exception {
        vpnServer = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) vpnServer.accept();
            } catch (Exception e) {
                // closed
            }
        }).start();
        api = new LocalApiServer().start();
        api.servers.put("5", "P5 DE 127.0.0.1 tcp " + vpnServer.getLocalPort() + " 0.0.0.0 0\n"
                + "P5-FR FR 127.0.0.1 tcp " + vpnServer.getLocalPort() + " 0.0.0.0 0");
        String[][] settings = {{"maintenanceMode", "false"}, {"blockedCountries", "xx"}, {"proto_request", "true"},
                {"loading_time", "1000"}, {"api_ip", api.url.substring(8, api.url.length() - 1)}, {"api_domain", "api,api"},
                {"api_filename", "servers"}, {"api_keys", "cc,lang,ver,type,src,id,ip,status,regular,token"},
                {"api_proto", "1,3,5,7,8,r,0"}, {"all_proto_git_filename_list", "3,5,7,8,1"},
                {"all_proto_failover_git_link", api.url + "reserve/"},
                {"all_proto_failover_IP_list", "127.0.0.1,127.0.0.1,127.0.0.1,127.0.0.1,127.0.0.1"},
                {"defult_failover_git_filename", "5"}, {"deffult_failover_IP", "127.0.0.1"}, {"serverKey", "servers"},
                {"locationAPI", api.url + "location"}, {"location_priority", "api"}, {"location_API_hit_in_days", "3"},
                {"analyticsAPI", api.url + "analytics"}, {"feedbackAPI", api.url + "feedback?"}, {"sendAnalytics", "true"},
                {"analyticsTime", "2880"}, {"bannerAdTime", "720000"}, {"interstitial_Ad_Time", "720000"},
                {"banner_ad_list", "google/facebook"}, {"banner_proto_list", "5/5"},
                {"interstitial_ad_list", "google/facebook"}, {"interstitial_proto_list", "5/5"},
                {"rewardedAdList", "google/applovin"}, {"rewarded_ad_proto_list", "5/5"}, {"googleRewardedAdID", "rewarded-unit"}, {"freetimeEnable", "true"},
                {"freetimeButtonText", "2 hours,1 hour"}, {"freetimeAdText", "Watch an ad for 2 hours,Watch an ad for 1 hour"},
                {"freetimeDuration", "7200000,3600000"}, {"freetimeAdInterval", "10000"}, {"freetimeInitialDuration", "3600000"}};
        for (String[] setting : settings) api.config.put(setting[0], setting[1]);
        System.setProperty("remoteconfig.url", api.url + "config");
        return api;
    }

    public static void stopServers() throws Exception {
        api.stop();
        vpnServer.close();
    }

    /** The app was installed from the Play Store, on a device with Play services. */
    public static void installFromPlay() {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** Lets ms pass in real time (for worker threads) and on the main looper. */
    public static void idle(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        for (long waited = 0; waited < timeoutMs && !condition.getAsBoolean(); waited += 100) idle(100);
        return condition.getAsBoolean();
    }

    /** The VPN service that bindService reaches. */
    public static OpenVPNService bindVpnService() {
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), OpenVPNService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * Runs what the main screen started, oldest first: activities for a result hand theirs back,
     * and the services started go to the bound VPN service.
     */
    public static void runStarted(ActivityController<MainActivity> main) throws Exception {
        LinkedList<Intent> started = new LinkedList<>();
        for (Intent intent; (intent = shadowOf(main.get()).getNextStartedActivity()) != null; ) started.addFirst(intent);
        for (Intent intent : started) {
            if (intent.getComponent() == null) continue;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(main.get()).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (!started.isEmpty()) main.pause().resume();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    public static int shownServers(Activity main) {
        ListView list = main.findViewById(android.R.id.list);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Launches SplashActivity as the launcher does and returns what it opens next. */
    public static Intent launchSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        if (!waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000)) {
            throw new AssertionError("the splash opened nothing");
        }
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Starts the servers with these settings added (key, value, ...), then the app up to its main screen. */
    public static ActivityController<MainActivity> startApp(String... settings) throws Exception {
        startServers();
        for (int i = 0; i < settings.length; i += 2) api.config.put(settings[i], settings[i + 1]);
        installFromPlay();
        bindVpnService();
        return startMain(launchSplash(), 2);
    }

    /** Starts MainActivity and runs its list until it shows count servers. */
    public static ActivityController<MainActivity> startMain(Intent intent, int count) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        for (int i = 0; i < 100 && shownServers(main.get()) < count; i++) {
            idle(100);
            runStarted(main);
        }
        return main;
    }
}
