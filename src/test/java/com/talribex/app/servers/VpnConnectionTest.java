/*
 * Drives the connect screen against the OpenVPNService that ScreenTest builds: connecting, the
 * consent request, configs that fail to load, disconnecting, traffic updates and binding. States
 * are checked through button text, background resource ids, the status text and the popup, and the
 * size of watchdogs counts the attempts started.
 */
package com.talribex.app.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ServiceConnection;
import android.util.Base64;
import android.view.View;

import com.talribex.app.R;
import com.talribex.app.model.Server;
import com.talribex.app.util.TrafficTotals;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

import de.blinkt.openvpn.core.VpnStatus;

/** Connect, disconnect, traffic and the service binding. */
public class VpnConnectionTest extends ScreenTest {

    /**
     * Compares the resource id a background was created from, so a view's state is checked without
     * comparing images.
     */
    private static int background(Activity screen, int id) {
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void connectTurnsScreenToConnectedAndShowsRatePopup() {
        ServerConnectActivity screen = connected(0);
        // One Connect press starts exactly one watchdog.
        assertEquals(1, watchdogs.size());
        assertEquals("Disconnect", text(screen, R.id.tv_status));
        assertEquals(R.drawable.dis_connected_bt, background(screen, R.id.rl_connecting));
        assertEquals(R.drawable.connect1, background(screen, R.id.iv_network_speed_deco));
        assertEquals(R.drawable.map_conncted, background(screen, R.id.rl_map_staus));
        // Once connected, the status shows VpnStatus' latest log message.
        assertEquals(VpnStatus.getLastCleanLogMessage(app), text(screen, R.id.serverStatus));
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(View.GONE, screen.findViewById(R.id.serverConnectingProgress).getVisibility());
    }

    @Test
    public void connectAsksConsentFirstAndStartsTheVpnWhenGiven() {
        ServerConnectActivity screen = openConnectScreen(connectIntent(shipped(0))).get();
        screen.findViewById(R.id.rl_connecting).performClick();
        // Without consent, pressing Connect records this message and asks for consent instead of
        // starting the service.
        assertEquals("Waiting for VPN permission", VpnStatus.getLastCleanLogMessage(app));
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        // The screen's consent request code; receiveResult below delivers the answer to that
        // request.
        assertEquals(70, consent.requestCode);
        assertNull(nextVpnStart());

        // Answering RESULT_OK makes the screen start the service, which runStartedService then
        // runs.
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null);
        runStartedService();
        assertEquals("Disconnect", text(screen, R.id.tv_status));
    }

    @Test
    public void configThatDoesNotLoadStartsNothing() {
        ShadowVpnService.setPrepareResult(null);
        // Valid Base64 of a profile with no remote line, tried after text that is not Base64 at
        // all.
        String noRemote = Base64.encodeToString("client\ndev tun\n".getBytes(), Base64.DEFAULT);
        for (String config : new String[]{"not base64 !", noRemote}) {
            // A server built here, not one from the shipped file.
            Server server = new Server("9", "127.0.0.1:1199", "Germany", "DE", "1048576", "1", config);
            ServerConnectActivity screen = openConnectScreen(connectIntent(server)).get();
            screen.findViewById(R.id.rl_connecting).performClick();
            assertEquals("The server profile could not be loaded", ShadowToast.getTextOfLatestToast());
            // Neither bad config starts the service, a watchdog or the VPN; only the toast reports
            // it.
            assertNull(nextVpnStart());
            assertTrue(watchdogs.isEmpty());
            assertFalse(VpnStatus.isVPNActive());
        }
    }

    @Test
    public void disconnectReturnsToNotConnectedWithoutErrorDialog() {
        ServerConnectActivity screen = connected(0);
        screen.findViewById(R.id.rl_connecting).performClick();
        // One second lets the delayed recheck turn the screen to not connected.
        waitSeconds(1);
        assertFalse(VpnStatus.isVPNActive());
        assertEquals("Connect", text(screen, R.id.tv_status));
        assertEquals("Not connected", text(screen, R.id.serverStatus));
        assertEquals(R.drawable.connected_bt, background(screen, R.id.rl_connecting));
        assertEquals(R.drawable.map_dissconected, background(screen, R.id.rl_map_staus));
        // A disconnect the user asks for shows no error dialog, unlike the drop in
        // ConnectScreenDialogsTest.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void trafficTotalsReachThisServersScreenOnly() {
        ServerConnectActivity screen = connected(0);
        String before = text(screen, R.id.serverTrafficInTotally);
        // A byte-count update through VpnStatus reaches TrafficTotals, which adds to its totals
        // and broadcasts them.
        VpnStatus.updateByteCount(3000, 2000);
        idle();
        String in = text(screen, R.id.serverTrafficInTotally);
        assertNotEquals(before, in);
        assertEquals(TrafficTotals.getTotals().get(0), in);
        assertEquals(TrafficTotals.getTotals().get(1), text(screen, R.id.serverTrafficOutTotally));

        // A second screen, for another server, takes the current totals when it opens.
        ServerConnectActivity other = openConnectScreen(connectIntent(shipped(2))).get();
        assertEquals(in, text(other, R.id.serverTrafficInTotally));
        // Only the connected server's screen takes the broadcast; the other keeps the text it
        // opened with, while the first screen updates.
        VpnStatus.updateByteCount(900000, 2000);
        idle();
        assertEquals(in, text(other, R.id.serverTrafficInTotally));
        assertEquals(TrafficTotals.getTotals().get(0), text(screen, R.id.serverTrafficInTotally));
    }

    @Test
    public void resumeBindsTheServiceAndPauseUnbindsIt() {
        ActivityController<ServerConnectActivity> screen = openConnectScreen(connectIntent(shipped(0)));
        // Resuming the screen binds to OpenVPNService once.
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        assertEquals(1, bound.size());
        ServiceConnection connection = bound.get(0);
        screen.pause();
        // Pausing unbinds that same connection.
        assertEquals(List.of(connection), shadowOf(app).getUnboundServiceConnections());
    }
}
