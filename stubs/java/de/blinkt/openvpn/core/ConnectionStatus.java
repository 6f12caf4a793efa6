// Stand-in for the OpenVPN engine library's tunnel levels (de.blinkt.openvpn.core.ConnectionStatus).
package de.blinkt.openvpn.core;

/**
 * Three of the library's levels; it also has paused, auth-failed, no-network and others.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NOTCONNECTED
}
