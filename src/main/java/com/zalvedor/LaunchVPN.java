/*
 * The profile UUID is looked up in ProfileManager and passed on under the key OpenVPNService
 * reads, so the service does the connecting.
 */
package com.zalvedor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalvedor.core.OpenVPNService;
import com.zalvedor.core.ProfileManager;

import resources.VpnProfile;

/**
 * Starts OpenVPNService for the profile named by the shortcut extra, then closes.
 */
public class LaunchVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra("com.zalvedor.shortcutProfileUUID");
        VpnProfile profile = ProfileManager.getProfileByUuid(this, uuid);
        // A missing or unknown UUID starts nothing.
        if (profile != null) {
            Intent startVPN = new Intent(this, OpenVPNService.class);
            startVPN.putExtra("com.zalvedor.profileUUID", profile.getUuid().toString());
            startService(startVPN);
        }
        // This runs on both paths, so no screen stays open.
        finish();
    }
}
