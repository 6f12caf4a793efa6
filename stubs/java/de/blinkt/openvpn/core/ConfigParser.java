// Stand-in for the OpenVPN engine library's config parser (de.blinkt.openvpn.core.ConfigParser).
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

/** Reads an OpenVPN config: remote, port, proto, auth-user-pass (also inline); other options are skipped. */
public class ConfigParser {
    public static class ConfigParseException extends Exception {
        public ConfigParseException(String message) {
            super(message);
        }
    }

    private final List<String[]> remotes = new ArrayList<>();
    private String port = "1194";
    private String proto = "udp";
    private boolean userPass;
    private String[] credentials;

    public void parseConfig(Reader reader) throws IOException, ConfigParseException {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            // This splits on whitespace only, so a quoted or escaped argument keeps its quote
            // marks and is cut at its spaces, unlike the engine's parser, which unquotes it.
            String[] args = line.trim().split("\\s+");
            String option = args[0];
            if (option.isEmpty() || option.startsWith("#") || option.startsWith(";")) continue;
            if (option.startsWith("<") && option.endsWith(">")) {
                String tag = option.substring(1, option.length() - 1);
                String body = readInline(in, tag);
                if (tag.equals("auth-user-pass")) {
                    userPass = true;
                    credentials = body.trim().split("\\s*\n\\s*");
                }
                continue;
            }
            if ((option.equals("remote") || option.equals("port") || option.equals("proto")) && args.length < 2) {
                throw new ConfigParseException(option + " needs an argument");
            }
            switch (option) {
                case "remote": remotes.add(args); break;
                case "port": port = args[1]; break;
                case "proto": proto = args[1]; break;
                case "auth-user-pass": userPass = true; break;
                default: break;
            }
        }
    }

    private static String readInline(BufferedReader in, String tag) throws IOException, ConfigParseException {
        StringBuilder body = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("</" + tag + ">")) return body.toString();
            body.append(line).append('\n');
        }
        throw new ConfigParseException("no closing </" + tag + ">");
    }

    /** A profile with one connection per remote line; port and proto default to the global ones. */
    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mConnections = new Connection[remotes.size()];
        for (int i = 0; i < remotes.size(); i++) {
            String[] remote = remotes.get(i);
            Connection connection = new Connection();
            connection.mServerName = remote[1];
            connection.mServerPort = remote.length > 2 ? remote[2] : port;
            // Any protocol beginning with "tcp" selects TCP, and every other value, including a
            // typo, falls back to UDP without an error.
            connection.mUseUdp = !(remote.length > 3 ? remote[3] : proto).startsWith("tcp");
            profile.mConnections[i] = connection;
        }
        profile.mUserPassAuth = userPass;
        if (credentials != null && credentials.length == 2) {
            profile.mUsername = credentials[0];
            profile.mPassword = credentials[1];
        }
        return profile;
    }
}
