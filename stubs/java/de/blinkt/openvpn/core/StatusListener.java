// Stand-in for the OpenVPN engine library's StatusListener (links the UI process to the engine's status).
package de.blinkt.openvpn.core;

import android.content.Context;

public class StatusListener {
    /** The stand-in engine runs in the app's process and reports to VpnStatus directly: nothing to link. */
    public void init(Context context) {
    }
}
