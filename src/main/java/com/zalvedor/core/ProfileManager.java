/*
 * getInstance loads every listed profile into an in-memory map the first time it is called. After
 * that, reads come from memory. addProfile changes only memory, so callers follow it with
 * saveProfile and saveProfileList, while removeProfile writes both itself. The connected-profile
 * key is written separately, by the service and by markDisconnected.
 */
package com.zalvedor.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import resources.VpnProfile;

/**
 * Profiles are kept in the SharedPreferences file "VPNList": each one as JSON under its UUID,
 * plus the set of UUIDs and the UUID of the last connected profile.
 */
public class ProfileManager {

    private static final String PREFS_NAME = "VPNList";
    private static final String LIST_KEY = "vpnlist";
    private static final String CONNECTED_KEY = "lastConnectedProfile";

    private static ProfileManager instance;

    /**
     * Keys are UUID strings, the same strings used as prefs keys for each profile's JSON.
     */
    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    /**
     * The context is used only on the first call. The lock stops two threads from loading twice.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadProfiles(context);
        }
        return instance;
    }

    public static VpnProfile getProfileByUuid(Context context, String uuid) {
        // Returns null for an unknown or null UUID.
        return getInstance(context).profiles.get(uuid);
    }

    public static void markDisconnected(Context context) {
        // commit writes synchronously, so the key is gone when this returns.
        getPrefs(context).edit().remove(CONNECTED_KEY).commit();
    }

    /**
     * Called by OpenVPNService when a profile's tunnel is up.
     */
    static void setConnectedProfile(Context context, VpnProfile profile) {
        getPrefs(context).edit().putString(CONNECTED_KEY, profile.getUuid().toString()).commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void loadProfiles(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // With no stored list, the default empty set means no profiles are loaded.
        for (String uuid : prefs.getStringSet(LIST_KEY, new HashSet<String>())) {
            try {
                // A listed UUID with no JSON reads as "", which throws JSONException, so that
                // entry is skipped.
                VpnProfile profile = VpnProfile.fromJson(prefs.getString(uuid, ""));
                // The entry is keyed by the list's UUID, not by the uuid field inside the JSON.
                profiles.put(uuid, profile);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Collection<VpnProfile> getProfiles() {
        // This is a live view of the map, so later adds and removes show through it.
        return profiles.values();
    }

    public void addProfile(VpnProfile profile) {
        // Adding a profile with an existing UUID replaces the entry.
        profiles.put(profile.getUuid().toString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        String uuid = profile.getUuid().toString();
        profiles.remove(uuid);
        // The JSON is removed first, then the list is rewritten without the UUID.
        getPrefs(context).edit().remove(uuid).commit();
        saveProfileList(context);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try {
            getPrefs(context).edit().putString(profile.getUuid().toString(), profile.toJson()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveProfileList(Context context) {
        // The key set is copied, so the stored set is not the map's live view.
        Set<String> uuids = new HashSet<>(profiles.keySet());
        getPrefs(context).edit().putStringSet(LIST_KEY, uuids).commit();
    }

    /**
     * The search follows HashMap order, so with duplicate names, which match is returned is not
     * fixed.
     */
    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.name.equals(name)) {
                return profile;
            }
        }
        return null;
    }
}
