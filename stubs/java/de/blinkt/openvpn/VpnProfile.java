// Stand-in for the OpenVPN engine library's VPN profile (de.blinkt.openvpn.VpnProfile).
package de.blinkt.openvpn;

import android.content.Context;

import de.blinkt.openvpn.core.Connection;

public class VpnProfile {
    public String mName;
    public String mUsername;
    public String mPassword;
    public boolean mUserPassAuth;
    public boolean mAllowLocalLAN;
    public boolean mAllowedAppsVpnAreDisallowed = true;
    public Connection[] mConnections = new Connection[0];

    public VpnProfile(String name) {
        mName = name;
    }

    /** R.string.no_error_found when a connection names a server, else the error's string id. */
    public int checkProfile(Context context) {
        // Checks server names only; the library checks far more.
        for (Connection connection : mConnections) {
            if (connection.mServerName != null && !connection.mServerName.isEmpty()) {
                return R.string.no_error_found;
            }
        }
        return R.string.no_remote_defined;
    }
}
