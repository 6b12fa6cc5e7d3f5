/*
 * Stand-in for the OpenVPN engine's configuration parser (the engine is a device-level host, not
 * rebuilt here): it reads the options of an .ovpn file and turns them into a VpnProfile.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    /** Option name to its arguments; a later line with the same option replaces an earlier one. */
    private final Map<String, List<String>> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** Reads one option a line; blank lines, comments and inline <tag> blocks are left out. */
    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String block = null;
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            if (block != null) {
                if (line.equals("</" + block + ">"))
                    block = null;
            } else if (line.startsWith("<") && line.endsWith(">")) {
                // The block's contents are dropped, while the engine's parser keeps inline blocks
                // such as certificates in the profile.
                block = line.substring(1, line.length() - 1);
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                // Splits on whitespace alone, so quoted arguments are cut apart; the engine's
                // parser honours quotes.
                List<String> words = Arrays.asList(line.split("\\s+"));
                options.put(words.get(0), words.subList(1, words.size()));
            }
        }
    }

    /** A profile named after its remote host; a config without a remote is refused. */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.isEmpty())
            throw new ConfigParseError("No remote in the configuration");
        VpnProfile profile = new VpnProfile();
        profile.mName = remote.get(0);
        return profile;
    }
}
