/*
 * Parses the raw servers resource once, in the constructor, into an in-memory list and answers
 * every query from that list. Ids are running row numbers. A separate set of keys records failed
 * servers, which isFailed and findAlternative consult, so marks last only as long as this store
 * object.
 */
package com.talribex.app.model;

import android.content.Context;

import com.talribex.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The servers of res/raw/servers.csv, one per line as key,name,countryCode,bandwidth,load,config, read
 * once. Servers that failed to connect are remembered by key while the app runs.
 */
public class ServerStore {

    private final List<Server> servers = new ArrayList<>();
    private final Set<String> failedKeys = new HashSet<>();

    public ServerStore(Context context) {
        // Try-with-resources closes the reader even if a line throws while being parsed.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.servers)))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // split drops trailing empty strings, so a line with fewer than six values throws
                // ArrayIndexOutOfBoundsException, which is not caught here.
                String[] fields = line.split(",");
                // The id is the list size before adding, so the first line gets "0", the second
                // "1", and so on.
                servers.add(new Server(String.valueOf(servers.size()), fields[0], fields[1], fields[2],
                        fields[3], fields[4], fields[5]));
            }
        } catch (IOException e) {
            // A read failure becomes unchecked, so callers such as initBase need no handling.
            throw new IllegalStateException("The shipped server list cannot be read", e);
        }
    }

    /** All servers, in file order. */
    public List<Server> loadServers() {
        // Returns the store's own list, not a copy.
        return servers;
    }

    /** The servers of one country, in file order. */
    public List<Server> loadCountryServers(String countryCode) {
        List<Server> found = new ArrayList<>();
        for (Server server : servers) {
            // The match is exact and case-sensitive, so the code must be given as the file spells
            // it; an unknown code gives an empty list.
            if (server.getCountryCode().equals(countryCode))
                found.add(server);
        }
        return found;
    }

    /** The number of servers. */
    public int countServers() {
        return servers.size();
    }

    public void markServerFailed(String key) {
        // A set, so marking the same key twice changes nothing.
        failedKeys.add(key);
    }

    public boolean isFailed(String key) {
        return failedKeys.contains(key);
    }

    /** Another server of the same name that has not failed, or null. */
    public Server findAlternative(String name, String key) {
        for (Server server : servers) {
            // Returns the first match in file order. For example, once the first US server has
            // failed, the second US server is its alternative.
            if (server.getName().equals(name) && !server.getKey().equals(key) && !isFailed(server.getKey()))
                return server;
        }
        return null;
    }
}
