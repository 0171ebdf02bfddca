// Stand-in for Firebase Remote Config: fetchAndActivate() reads a JSON
// object of key -> value from the URL in system property remoteconfig.url and makes it active.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings;
    private volatile Map<String, Object> defaults = new HashMap<>();
    private volatile Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * Returns nothing and only stores the settings, which no method here reads, so fetch intervals
     * and timeouts are not applied, while Firebase's method returns a Task.
     */
    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults = new HashMap<>(defaults);
    }

    // Fetches and activates on a background thread; the result tells whether the active values changed.
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        // Reads the URL in remoteconfig.url rather than the Firebase backend, with fixed
        // five-second timeouts and no caching or throttling of fetches.
        Thread thread = new Thread(() -> {
            try {
                String url = System.getProperty("remoteconfig.url");
                if (url == null || url.isEmpty()) throw new IOException("System property remoteconfig.url is not set");
                JSONObject json = new JSONObject(read(url));
                Map<String, String> values = new HashMap<>();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    values.put(key, String.valueOf(json.get(key)));
                }
                boolean changed = !values.equals(active);
                active = values;
                source.setResult(changed);
            } catch (Exception e) {
                source.setException(e);
            }
        }, "remoteconfig-fetch");
        thread.setDaemon(true);
        thread.start();
        return source.getTask();
    }

    public String getString(String key) {
        String value = active.get(key);
        if (value != null) return value;
        Object fallback = defaults.get(key);
        return fallback != null ? String.valueOf(fallback) : "";
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String read(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
