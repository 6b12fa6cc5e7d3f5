/*
 * Opens the list screen with a "country" extra and checks which servers it lists, in what order,
 * and where a tap and the home button lead. The last test compares getLocalIpAddress with the
 * machine's own interfaces, so its expected value depends on the machine running the tests.
 */
package com.talribex.app.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.talribex.app.R;
import com.talribex.app.model.Server;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The servers of one country, and the local address. */
public class ServerListActivityTest extends ScreenTest {

    private ServerListActivity open(String country) {
        Intent intent = new Intent(app, ServerListActivity.class).putExtra("country", country);
        // setup() runs the whole start and resume, so the list is bound when this returns.
        return Robolectric.buildActivity(ServerListActivity.class, intent).setup().get();
    }

    @Test
    public void listShowsCountryServersInStoreOrderAndTapOpensThatServer() {
        ServerListActivity screen = open("US");
        assertEquals("Select Server", text(screen, R.id.toolbar_title));
        ListView list = screen.findViewById(R.id.list);
        // Only the two US rows, in file order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("127.0.0.1:1194", ((Server) list.getAdapter().getItem(0)).getKey());
        assertEquals("127.0.0.1:1195", ((Server) list.getAdapter().getItem(1)).getKey());

        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ServerConnectActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("127.0.0.1:1195", ((Server) opened.getParcelableExtra(Server.class.getCanonicalName())).getKey());
        // A tap starts exactly one screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The toolbar's home item finishes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unknownCountryShowsEmptyList() {
        // An unknown code gives an empty store result, and bindList's toast reports it.
        ListView list = open("XX").findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("No servers found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localIpAddressIsANonLoopbackIpv4AddressOfThisMachine() throws Exception {
        List<String> candidates = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                // Only non-loopback IPv4 addresses count as valid answers.
                if (address instanceof Inet4Address && !address.isLoopbackAddress())
                    candidates.add(address.getHostAddress());
            }
        }
        String found = ServerListActivity.getLocalIpAddress();
        // With no such address the method must return null; otherwise any one of them is accepted,
        // since interface order varies.
        if (candidates.isEmpty())
            assertEquals(null, found);
        else
            assertTrue(found, candidates.contains(found));
    }
}
