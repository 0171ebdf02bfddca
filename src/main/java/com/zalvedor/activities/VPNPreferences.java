package com.zalvedor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalvedor.core.ProfileManager;

import resources.VpnProfile;

/**
 * Returns the profile named by the packageName + ".profileUUID" extra, so the caller saves and
 * reloads it. A missing profile gives RESULT_CANCELED.
 */
public class VPNPreferences extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(getPackageName() + ".profileUUID");
        VpnProfile profile = ProfileManager.getProfileByUuid(this, uuid);
        if (profile != null) {
            Intent result = new Intent();
            result.putExtra("com.zalvedor.profileUUID", profile.getUuid().toString());
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
