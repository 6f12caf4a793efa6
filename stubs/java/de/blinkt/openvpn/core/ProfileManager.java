// Stand-in for the OpenVPN engine library's profile store (de.blinkt.openvpn.core.ProfileManager), kept in memory.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static ProfileManager instance;
    private final List<VpnProfile> profiles = new ArrayList<>();

    public static synchronized ProfileManager getInstance(Context context) {
        // Starts empty in every process; the library loads saved profiles here.
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    /** The real store remembers the connected profile to reconnect it at boot; here nothing is remembered. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }

    public synchronized void cleanProfile() {
        profiles.clear();
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.add(profile);
    }

    /** Profiles live in memory only. */
    public void saveProfileList(Context context) {
    }

    public synchronized void saveProfile(Context context, VpnProfile profile) {
        if (!profiles.contains(profile)) profiles.add(profile);
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles) {
            if (name.equals(profile.mName)) return profile;
        }
        return null;
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile);
    }
}
