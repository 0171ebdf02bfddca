/*
 * Fills process-wide statics when the app starts: the application context, the "MyPrefsVPN"
 * preferences with one shared editor, and the AdManager singleton. Other classes can then reach
 * them without a Context.
 */
package com.zalvedor.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.ads.AdManager;

public class ICSOpenVPNApplication extends Application {

    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;
    public static AdManager adManager;
    public static boolean autoConnectOnStart;

    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        preferences = getSharedPreferences("MyPrefsVPN", MODE_PRIVATE);
        // Everyone shares this editor, so a change is only stored once someone calls commit or
        // apply.
        editor = preferences.edit();
        adManager = AdManager.getInstance();
        // The list screen clears this before its automatic connect, so it fires once per start.
        autoConnectOnStart = true;
    }
}
