package example;

import static support.AppHost.shownServers;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvedor.Ads.SplashActivity;
import com.zalvedor.R;
import com.zalvedor.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import support.AppHost;

/**
 * Starts the app the way its host would: SplashActivity from the launcher, then MainActivity,
 * until the server list shows, printing what the screens show. The app's outside servers are the
 * local stand-ins. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startServers();
        AppHost.installFromPlay();
        AppHost.bindVpnService();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Splash shows: " + ((TextView) splash.findViewById(R.id.app_version)).getText());
        AppHost.waitFor(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null, 20000);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash opened: " + next.getComponent().getClassName());

        ActivityController<MainActivity> main = AppHost.startMain(next, 2);
        System.out.println("Main shows: " + MainActivity.statusView.getText() + ", " + MainActivity.serverTypeView.getText()
                + ", " + ((TextView) main.get().findViewById(R.id.version)).getText());
        ListView list = main.get().findViewById(android.R.id.list);
        for (int i = 0; i < shownServers(main.get()); i++) {
            System.out.println("Server: " + list.getAdapter().getItem(i));
        }
        AppHost.stopServers();
    }
}
