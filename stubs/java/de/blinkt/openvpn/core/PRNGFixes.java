// Stand-in for the OpenVPN engine library's PRNGFixes (old-Android random fixes; nothing to fix here).
package de.blinkt.openvpn.core;

public final class PRNGFixes {
    public static void apply() {
    }
}
