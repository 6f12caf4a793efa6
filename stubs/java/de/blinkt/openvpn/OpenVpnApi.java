// Stand-in for the OpenVPN engine library's entry point (de.blinkt.openvpn.OpenVpnApi); no tunnel.
package de.blinkt.openvpn;

import android.content.Context;
import android.os.RemoteException;

import java.io.StringReader;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNServiceMeow;

public class OpenVpnApi {
    // false: the engine takes the start but never reports CONNECTED (for timeout tests).
    private static volatile boolean engineResponds = true;

    public static void setEngineResponds(boolean responds) {
        engineResponds = responds;
    }

    /** Parses the config and starts the stand-in tunnel, which reports CONNECTED a moment later. */
    public static void startVpn(Context context, String config) throws RemoteException {
        VpnProfile profile;
        try {
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(new StringReader(config));
            profile = parser.convertProfile();
        } catch (Exception e) {
            throw new RemoteException("config: " + e.getMessage());
        }
        if (profile.checkProfile(context) != R.string.no_error_found) {
            throw new RemoteException("config has no remote");
        }
        OpenVPNServiceMeow.startTunnel(engineResponds);
    }
}
