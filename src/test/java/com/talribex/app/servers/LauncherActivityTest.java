/*
 * Starts whichever activity the manifest names as launcher, as the system would, and checks that
 * it finishes at once and hands shipped row 0 to the connect screen. That same intent then opens
 * the connect screen, to check the name, bandwidth and status it shows.
 */
package com.talribex.app.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talribex.app.R;
import com.talribex.app.model.Server;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start, as the README runs it: the launcher as Android starts it. */
public class LauncherActivityTest extends ScreenTest {

    @Test
    public void launcherOpensConnectScreenForBestShippedServer() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, not from a name in the test, so the manifest
        // entry is checked too.
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(launcher.isFinishing());

        Intent next = shadowOf(app).getNextStartedActivity();
        Server server = next.getParcelableExtra(Server.class.getCanonicalName());
        // With nothing failed yet, this is the shipped server of highest bandwidth.
        assertEquals("127.0.0.1:1194", server.getKey());

        ServerConnectActivity screen = openConnectScreen(next).get();
        String shown = text(screen, R.id.tv_server_name) + ", " + text(screen, R.id.circleView) + ", "
                + text(screen, R.id.serverStatus);
        // Prints the shown text so the test output displays the first screen as a user would see
        // it.
        System.out.println("Connect screen: " + shown);
        assertEquals("United States, 20 Mbps, Not connected", shown);
    }
}
