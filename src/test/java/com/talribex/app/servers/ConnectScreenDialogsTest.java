/*
 * Tests the connect screen's failure paths. attempt presses Connect with consent already given,
 * and timeOut runs a captured watchdog by hand so the timeout happens at once. After a dialog
 * button is pressed and the main looper drained, the next started activity shows which server or
 * screen followed. Shipped rows 0 and 1 share a country, row 2 has no alternative, and row 3 is
 * the Dominican Republic.
 */
package com.talribex.app.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talribex.app.R;
import com.talribex.app.model.Server;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The watchdog, error dialog, server list popup, rate popup and back. */
public class ConnectScreenDialogsTest extends ScreenTest {

    /** Opens the screen of a shipped server and presses Connect; the VPN never reports in. */
    private ServerConnectActivity attempt(Intent intent) {
        // A null prepare result means VPN consent is already given, so pressing Connect starts the
        // attempt without asking.
        ShadowVpnService.setPrepareResult(null);
        ServerConnectActivity screen = openConnectScreen(intent).get();
        screen.findViewById(R.id.rl_connecting).performClick();
        return screen;
    }

    /** Runs the oldest watchdog; its sleep is interrupted, so it ends as after the timeout. */
    private void timeOut() throws InterruptedException {
        // remove(0) takes the oldest captured watchdog, so each call runs the next one and a list
        // left empty makes it throw.
        Thread thread = new Thread(watchdogs.remove(0));
        thread.start();
        thread.interrupt();
        // join waits for the watchdog to end before idle runs the main-thread work it posted.
        thread.join();
        idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Draining the looper lets the click's posted work, such as opening another screen, run
        // before the test asserts.
        idle();
    }

    private Server nextScreenServer() {
        // getNextStartedActivity pops the oldest recorded start, so each call reads a different
        // intent.
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Server.class.getCanonicalName());
    }

    @Test
    public void timeoutMarksServerFailedAndRetryOpensAnotherOfItsCountry() throws Exception {
        attempt(connectIntent(shipped(0)));
        timeOut();
        // The timed-out server's key is now in the store's failed set.
        assertTrue(BaseActivity.serverDb.isFailed("127.0.0.1:1194"));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not connect to this server. Try another one?", shadowOf(retry).getMessage());
        press(retry, DialogInterface.BUTTON_POSITIVE);
        // The other server of row 0's country, which is the alternative findAlternative gives.
        assertEquals("127.0.0.1:1195", nextScreenServer().getKey());
    }

    @Test
    public void retryNoWaitsAgainAndRetryWithoutAlternativeBacksOut() throws Exception {
        attempt(connectIntent(shipped(2)));
        timeOut();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Pressing No starts a fresh watchdog, so exactly one is waiting again.
        assertEquals(1, watchdogs.size());
        timeOut();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Row 2 has no unfailed server of its name, so Yes opens nothing and the screen shows its
        // back-out toast.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Click BACK again to exit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fastConnectionTimeoutOpensFallbackWithoutDialog() throws Exception {
        // With fastConnection set, a timeout skips the dialog and goes straight to the fallback.
        attempt(connectIntent(shipped(0)).putExtra("fastConnection", true));
        timeOut();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("127.0.0.1:1196", nextScreenServer().getKey());
    }

    @Test
    public void dropAfterConnectShowsErrorDialog() {
        connected(0);
        // Stopping from the service side, not through the Disconnect button, counts as a drop.
        vpnService.get().getManagement().stopVPN(false);
        // One second lets the screen's delayed recheck notice the drop.
        waitSeconds(1);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());

        error.findViewById(R.id.tv_select_server).performClick();
        assertNotNull(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.homeCountryList));
        error.findViewById(R.id.tv_try_again).performClick();
        assertNotNull(nextVpnStart());
        // Try again starts a second attempt, so its watchdog is captured beside the one from
        // connected.
        assertEquals(2, watchdogs.size());
    }

    @Test
    public void serverListPopupOpensTheTappedServersCountry() {
        ServerConnectActivity screen = openConnectScreen(connectIntent(shipped(0))).get();
        screen.findViewById(R.id.ll_server_list).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.homeCountryList);
        // Four countries are listed; index 3 is the Dominican Republic, whose code maps to the dom
        // flag.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("Dominican Republic", ((TextView) row.findViewById(R.id.row_name)).getText().toString());
        assertEquals(R.drawable.dom, shadowOf(((ImageView) row.findViewById(R.id.row_flag)).getDrawable()).getCreatedFromResId());

        shadowOf(list).performItemClick(3);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ServerListActivity.class.getName(), opened.getComponent().getClassName());
        // The tapped country's code goes in the "country" extra, upper case as the store holds it.
        assertEquals("DO", opened.getStringExtra("country"));
        assertFalse(popup.isShowing());
        // Picking a country also closes the popup and finishes the connect screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ratePopupClosesAndOpensTheStorePage() {
        connected(0);
        // connected shows the rate popup, so it is the latest popup window.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.iv_close).performClick();
        assertFalse(popup.isShowing());
        popup.getContentView().findViewById(R.id.tv_rate_us).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        // The rate button opens the app's store page as an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.talribex.app"), store.getData());
    }

    @Test
    public void backWarnsFirstAndCancelsThePendingAttempt() throws Exception {
        ServerConnectActivity screen = attempt(connectIntent(shipped(0)));
        screen.onBackPressed();
        // The first back only warns and keeps the screen open.
        assertEquals("Click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        timeOut();
        // The first back cancelled the pending attempt, so the watchdog that runs afterwards marks
        // nothing failed.
        assertFalse(BaseActivity.serverDb.isFailed("127.0.0.1:1194"));
        waitSeconds(2);
        // Two seconds later the screen is still open, so the warning alone never closes it.
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        screen.onBackPressed();
        // Two backs in a row finish the screen.
        assertTrue(screen.isFinishing());
    }
}
