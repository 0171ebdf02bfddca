package com.zalvedor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.profile.ProfileListFragment;

/**
 * Hands over the server list one entry per call: each entry of seven fields (name, country, host,
 * proto, port and two more) becomes a small .ovpn file in the cache dir, and its path is returned
 * as RESULT_PATH. With no entry left the result is RESULT_CANCELED.
 */
public class FileSelect extends Activity {

    public static int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] servers = ProfileListFragment.apiServerList;
        int next = selectedPosition + 1;
        if (servers != null && (next + 1) * 7 <= servers.length) {
            int i = next * 7;
            File file = new File(getCacheDir(), servers[i] + ".ovpn");
            try {
                FileWriter writer = new FileWriter(file);
                writer.write("client\nproto " + servers[i + 3] + "\nremote " + servers[i + 2] + " " + servers[i + 4] + "\n");
                writer.close();
                selectedPosition = next;
                Intent result = new Intent();
                result.putExtra("RESULT_PATH", file.getAbsolutePath());
                setResult(RESULT_OK, result);
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
