/*
 * Checks three network calls of MainActivity against the API server that AppHost starts. The
 * location lookup fills SplashActivity's location fields, and the feedback call reaches /feedback.
 * sendAnalytics posts the log file, deletes it and stores a new upload time.
 */
package com.zalvedor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvedor.Ads.SplashActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LocationFeedbackAnalyticsTest {

    // Location lookup, feedback call and analytics upload (log posted, file deleted, time saved)
    @Test
    public void locationFeedbackAndAnalyticsReachTheApi() throws Exception {
        MainActivity main = AppHost.startApp().get();

        // Blanking the fields first means the wait below passes only once the lookup has written
        // them.
        SplashActivity.locationCountry = SplashActivity.locationCity = SplashActivity.locationIsp = "";
        main.fetchLocation();
        assertTrue(AppHost.waitFor(() -> SplashActivity.locationCity.equals("Loopback"), 5000));
        assertEquals("gl", SplashActivity.locationCountry);
        assertEquals("Local", SplashActivity.locationIsp);
        assertEquals("127.0.0.1", SplashActivity.locationQuery);

        main.sendFeedback();
        assertTrue(AppHost.waitFor(() -> AppHost.api.received.contains("/feedback"), 5000));
        assertEquals("127.0.0.1", MainActivity.vpnIp);

        File log = new File(main.getFilesDir(), "logFile.txt");
        // A single entry lets the posted body be matched exactly.
        Files.write(log.toPath(), "{\"proto\": \"5\"}".getBytes());
        // An old upload time makes the upload due; with a recent one the log would stay local.
        MainActivity.prefsEditor.putString("analyticsTime", "01/01/2001 00:00:00").commit();
        main.sendAnalytics(false);
        assertTrue(AppHost.waitFor(() -> !log.exists(), 5000));
        String body = AppHost.api.received.stream().filter(s -> s.contains("\"log\"")).findFirst().get();
        assertTrue(body, body.contains("\"log\": [\n{\"proto\": \"5\"}  ]"));
        assertTrue(body, body.contains("\"appname\":\"com.zalvedor\""));
        // The stored time must move off the seeded value and keep the MM/dd/yyyy HH:mm:ss form.
        assertTrue(AppHost.waitFor(() -> !MainActivity.prefs.getString("analyticsTime", "").startsWith("01/01/2001")
                && MainActivity.prefs.getString("analyticsTime", "").matches("\\d\\d/\\d\\d/20\\d\\d \\d\\d:\\d\\d:\\d\\d"), 2000));
    }
}
