package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zalvedor.Ads.SplashActivity;
import com.zalvedor.R;
import com.zalvedor.activities.MainActivity;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import server.LocalApiServer;

/**
 * Starts the app the way its host would: SplashActivity from the launcher, then MainActivity,
 * until the server list shows, printing what the screen shows. The app's outside servers are the
 * local stand-in; the host parts (install source, started activities and their results) are
 * played here. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServerSocket vpnServer = new ServerSocket(0);
        LocalApiServer api = new LocalApiServer().start();
        api.servers.put("5", "P5 DE 127.0.0.1 tcp " + vpnServer.getLocalPort() + " 0.0.0.0 0\n"
                + "P5-FR FR 127.0.0.1 tcp " + vpnServer.getLocalPort() + " 0.0.0.0 0");
        String[][] settings = {{"maintenanceMode", "false"}, {"blockedCountries", "xx"}, {"proto_request", "true"}, {"loading_time", "1000"},
                {"api_ip", api.url.substring(8, api.url.length() - 1)}, {"api_domain", "api,api"}, {"api_filename", "servers"},
                {"api_keys", "cc,lang,ver,type,src,id,ip,status,regular,token"}, {"api_proto", "1,3,5,7,8,r,0"},
                {"all_proto_git_filename_list", "3,5,7,8,1"}, {"all_proto_failover_git_link", api.url + "reserve/"},
                {"all_proto_failover_IP_list", "127.0.0.1,127.0.0.1,127.0.0.1,127.0.0.1,127.0.0.1"},
                {"defult_failover_git_filename", "5"}, {"deffult_failover_IP", "127.0.0.1"}, {"serverKey", "servers"},
                {"locationAPI", api.url + "location"}, {"location_priority", "api"}, {"location_API_hit_in_days", "3"},
                {"analyticsAPI", api.url + "analytics"}, {"feedbackAPI", api.url + "feedback?"}, {"sendAnalytics", "true"},
                {"analyticsTime", "2880"}, {"bannerAdTime", "720000"}, {"interstitial_Ad_Time", "720000"},
                {"banner_ad_list", "google/facebook"}, {"banner_proto_list", "5/5"},
                {"interstitial_ad_list", "google/facebook"}, {"interstitial_proto_list", "5/5"},
                {"rewardedAdList", "google/applovin"}, {"rewarded_ad_proto_list", "5/5"}, {"freetimeEnable", "true"},
                {"freetimeButtonText", "2 hours,1 hour"}, {"freetimeAdText", "Watch an ad for 2 hours,Watch an ad for 1 hour"},
                {"freetimeDuration", "7200000,3600000"}, {"freetimeAdInterval", "10000"}, {"freetimeInitialDuration", "3600000"}};
        for (String[] setting : settings) api.config.put(setting[0], setting[1]);
        System.setProperty("remoteconfig.url", api.url + "config");

        // The host's part: the app was installed from the Play Store, where Play services are.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.zalvedor", "com.android.vending");
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        System.out.println("Splash shows: " + ((TextView) splash.get().findViewById(R.id.app_version)).getText());
        Intent next = waitForStart(splash.get(), 20000);
        System.out.println("Splash opened: " + next.getComponent().getClassName());

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainController.get();
        ShadowActivity shadowMain = shadowOf(main);
        for (int i = 0; i < 100; i++) {
            idle(100);
            // Activities the list starts for a result (the file picker, then the importer), oldest first.
            java.util.LinkedList<Intent> started = new java.util.LinkedList<>();
            for (Intent intent; (intent = shadowMain.getNextStartedActivity()) != null; ) started.addFirst(intent);
            for (Intent intent : started) {
                if (intent.getComponent() == null || intent.getComponent().getClassName().contains("LaunchVPN")) continue;
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity picked = Robolectric.buildActivity(type, intent).setup().get();
                shadowMain.receiveResult(intent, shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
            }
            if (!started.isEmpty()) mainController.pause().resume();
            ListView list = main.findViewById(android.R.id.list);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() >= 2) break;
        }
        System.out.println("Main shows: status=" + MainActivity.statusView.getText() + ", "
                + MainActivity.serverTypeView.getText() + ", version=" + ((TextView) main.findViewById(R.id.version)).getText());
        ListView list = main.findViewById(android.R.id.list);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("Server: " + list.getAdapter().getItem(i));
        }
        api.stop();
        vpnServer.close();
    }

    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private static Intent waitForStart(Activity activity, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited < timeoutMs; waited += 100) {
            idle(100);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
        }
        throw new AssertionError("nothing was started");
    }
}
