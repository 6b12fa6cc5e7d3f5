/*
 * Checks what the connect screen shows before any connection, using shipped row 3 so the Dominican
 * Republic flag is covered, and how the screen behaves without a server extra.
 */
package com.talribex.app.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.talribex.app.R;
import com.talribex.app.util.TrafficTotals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


/** What the connect screen shows for a server. */
public class ServerConnectActivityTest extends ScreenTest {

    @Test
    public void showsFlagLocalizedNameBandwidthLoadAndTotals() {
        ServerConnectActivity screen = openConnectScreen(connectIntent(shipped(3))).get();
        ImageView flag = screen.findViewById(R.id.iv_server_list);
        // The "DO" code resolves to the dom drawable.
        assertEquals(R.drawable.dom, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals("Dominican Republic", text(screen, R.id.tv_server_name));
        // Bandwidth is shown with a Mbps suffix, and load is shown as it stands.
        assertEquals("5 Mbps", text(screen, R.id.circleView));
        assertEquals("10", text(screen, R.id.circleView2));
        // Compared with TrafficTotals' own text rather than fixed values, since the totals are
        // static and persist across tests.
        assertEquals(TrafficTotals.getTotals().get(0), text(screen, R.id.serverTrafficInTotally));
        assertEquals(TrafficTotals.getTotals().get(1), text(screen, R.id.serverTrafficOutTotally));
        assertEquals("Not connected", text(screen, R.id.serverStatus));
        assertEquals("Connect", text(screen, R.id.tv_status));
    }

    @Test
    public void screenWithNoServerBacksOut() {
        ServerConnectActivity screen = openConnectScreen(new Intent(app, ServerConnectActivity.class)).get();
        // With no server, the screen shows the back-out toast at once, and a single back then
        // finishes it.
        assertEquals("Click BACK again to exit", ShadowToast.getTextOfLatestToast());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
