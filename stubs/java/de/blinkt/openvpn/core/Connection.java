// Stand-in for the OpenVPN engine library's server entry of a profile (de.blinkt.openvpn.core.Connection).
package de.blinkt.openvpn.core;

/**
 * Only server, port and protocol; the library's Connection has more fields.
 */
public class Connection {
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
}
