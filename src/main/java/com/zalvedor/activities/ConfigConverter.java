/*
 * onCreate accepts only ACTION_IMPORT with a data URI, and readProfile turns the file into a
 * profile line by line. The profile is then added to the ProfileManager singleton and its JSON is
 * saved, followed by the UUID list. The caller gets the UUID under "com.zalvedor.profileUUID".
 */
package com.zalvedor.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalvedor.core.ProfileManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import resources.VpnProfile;

/**
 * Imports the config file at the intent's data URI as a new profile and returns its UUID. A file
 * without a remote line is refused with RESULT_CANCELED.
 */
public class ConfigConverter extends Activity {

    /**
     * Callers must send this action; any other action, or no data, ends as RESULT_CANCELED.
     */
    public static final String ACTION_IMPORT = "com.zalvedor.IMPORT_PROFILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        VpnProfile profile = null;
        if (ACTION_IMPORT.equals(intent.getAction()) && intent.getData() != null) {
            try {
                profile = readProfile(intent.getData());
            } catch (IOException e) {
                // A read failure leaves profile null, so the caller sees RESULT_CANCELED.
                e.printStackTrace();
            }
        }
        if (profile != null) {
            ProfileManager profileManager = ProfileManager.getInstance(this);
            profileManager.addProfile(profile);
            // The JSON and the UUID list are both needed, because loadProfiles only reads UUIDs
            // that are in the list.
            profileManager.saveProfile(this, profile);
            profileManager.saveProfileList(this);
            Intent result = new Intent();
            result.putExtra("com.zalvedor.profileUUID", profile.getUuid().toString());
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The profile is named after the file without ".ovpn" and takes its server from the
     * "remote host [port]" line and its transport from the "proto" line.
     */
    private VpnProfile readProfile(Uri uri) throws IOException {
        // For example, ".../home.ovpn" gives "home", while "home.conf" keeps its extension.
        String name = uri.getLastPathSegment();
        if (name.endsWith(".ovpn")) {
            name = name.substring(0, name.length() - 5);
        }
        VpnProfile profile = new VpnProfile(name);
        boolean hasRemote = false;

        InputStream in;
        // A file URI is opened by path, and anything else goes through the content resolver.
        if ("file".equals(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else {
            in = getContentResolver().openInputStream(uri);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
            // A blank line gives a single empty part, which matches neither keyword.
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("remote") && parts.length > 1) {
                profile.serverName = parts[1];
                // Without a port, the profile keeps its default of "1194".
                if (parts.length > 2) {
                    profile.serverPort = parts[2];
                }
                // Each remote line overwrites the last one, so with several, the last one wins.
                hasRemote = true;
            } else if (parts[0].equals("proto") && parts.length > 1) {
                // Both "udp" and "udp6" give true, and "tcp-client" gives false. With no proto
                // line, the default true stays.
                profile.useUdp = parts[1].startsWith("udp");
            }
        }
        reader.close();

        return hasRemote ? profile : null;
    }
}
