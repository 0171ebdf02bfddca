/*
 * A mutable record for one VPN profile. Construction gives it a fresh random UUID. toJson and
 * fromJson carry all seven fields, and fromJson replaces the random UUID with the stored one, so a
 * profile keeps its identity across saves.
 */
package resources;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class VpnProfile {

    public String name;
    public String username = "";
    public String password = "";
    public String serverName = "";
    /**
     * These defaults stay when an imported config has no port or proto line.
     */
    public String serverPort = "1194";
    public boolean useUdp = true;

    private UUID uuid;

    public VpnProfile(String name) {
        this.name = name;
        this.uuid = UUID.randomUUID();
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Same settings under a new name and a new UUID.
     */
    public VpnProfile copy(String name) {
        // The copy gets its own UUID, so adding it to ProfileManager keeps the original entry.
        VpnProfile copy = new VpnProfile(name);
        copy.username = username;
        copy.password = password;
        copy.serverName = serverName;
        copy.serverPort = serverPort;
        copy.useUdp = useUdp;
        return copy;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid.toString());
        json.put("name", name);
        json.put("username", username);
        json.put("password", password);
        json.put("serverName", serverName);
        json.put("serverPort", serverPort);
        json.put("useUdp", useUdp);
        return json.toString();
    }

    public static VpnProfile fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // getString and getBoolean throw JSONException on any missing key, so every field is
        // required. ProfileManager skips profiles that fail this way.
        VpnProfile profile = new VpnProfile(json.getString("name"));
        // This must overwrite the random UUID from the constructor, or each reload would give the
        // profile a new identity.
        profile.uuid = UUID.fromString(json.getString("uuid"));
        profile.username = json.getString("username");
        profile.password = json.getString("password");
        profile.serverName = json.getString("serverName");
        profile.serverPort = json.getString("serverPort");
        profile.useUdp = json.getBoolean("useUdp");
        return profile;
    }

    @Override
    public String toString() {
        return name;
    }
}
