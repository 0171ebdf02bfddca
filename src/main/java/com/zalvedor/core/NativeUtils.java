package com.zalvedor.core;

import android.content.Context;

public class NativeUtils {

    /**
     * The install-source check: 0 only when Google Play installed this app, otherwise 1.
     */
    public static int getAppStatus() {
        try {
            Context context = ICSOpenVPNApplication.getAppContext();
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if ("com.android.vending".equals(installer)) {
                return 0;
            }
        } catch (Exception e) {
        }
        return 1;
    }
}
