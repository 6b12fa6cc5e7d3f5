/*
 * Base for the screen tests. It resets the static state that BaseActivity and VpnStatus keep
 * across tests. Tasks the screens hand to AsyncTask executors are captured as watchdogs instead of
 * being run, and one OpenVPNService is built and wired to answer binds. Helpers then open screens,
 * press Connect, run the started service and move the main looper forward.
 */
package com.talribex.app.servers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talribex.app.R;
import com.talribex.app.model.Server;
import com.talribex.app.model.ServerStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/** Starts each test as a fresh app start, and does the host's part that Robolectric leaves out. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    /** The watchdog tasks the screens start; none runs unless a test runs it. */
    protected final List<Runnable> watchdogs = new ArrayList<>();
    /** The one OpenVPNService instance, answering both the bind and the start, as on a device. */
    protected ServiceController<OpenVPNService> vpnService;

    @Before
    public void startApp() {
        // Nulling the static store makes initBase read the file again and forget failed servers.
        BaseActivity.serverDb = null;
        BaseActivity.currentServer = null;
        // VpnStatus is static, so its state is reset to not connected in case an earlier test
        // connected.
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        // A method reference to add, so tasks queue in the order started and index 0 is always the
        // oldest.
        ShadowPausedAsyncTask.overrideExecutor(watchdogs::add);
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // create() runs onCreate only; the start command comes later, from runStartedService.
        vpnService = Robolectric.buildService(OpenVPNService.class, bind).create();
        // A bind with this intent now returns the real service's binder, so the screen talks to
        // the same instance that is later started.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, OpenVPNService.class), vpnService.get().onBind(bind));
    }

    protected Server shipped(int row) {
        // A new store each call, so the returned Server is a separate object from the one the
        // app's store holds.
        return new ServerStore(app).loadServers().get(row);
    }

    protected Intent connectIntent(Server server) {
        return new Intent(app, ServerConnectActivity.class).putExtra(Server.class.getCanonicalName(), server);
    }

    protected ActivityController<ServerConnectActivity> openConnectScreen(Intent intent) {
        // setup() takes the activity through create, start and resume, and idle then runs the work
        // posted during them.
        ActivityController<ServerConnectActivity> screen = Robolectric.buildActivity(ServerConnectActivity.class, intent).setup();
        idle();
        return screen;
    }

    /** The next start of OpenVPNService that the app asked for, or null; binds are recorded too. */
    protected Intent nextVpnStart() {
        Intent intent;
        // Binds are recorded as starts too, so intents with the START_SERVICE action are skipped
        // until a real start or null.
        do intent = shadowOf(app).getNextStartedService();
        while (intent != null && OpenVPNService.START_SERVICE.equals(intent.getAction()));
        return intent;
    }

    /** Runs the service that the app asked to start. */
    protected void runStartedService() {
        // Delivers the app's start intent to the service created in startApp, with flags 0 and
        // start id 1.
        vpnService.withIntent(nextVpnStart()).startCommand(0, 1);
        idle();
    }

    /** Opens the screen of a shipped server and connects, with consent already given. */
    protected ServerConnectActivity connected(int row) {
        // Null means consent is already given, so the click starts the service without a consent
        // screen.
        ShadowVpnService.setPrepareResult(null);
        ServerConnectActivity screen = openConnectScreen(connectIntent(shipped(row))).get();
        screen.findViewById(R.id.rl_connecting).performClick();
        runStartedService();
        return screen;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on, for the screen's delayed rechecks. */
    protected static void waitSeconds(long seconds) {
        // idleFor advances the looper's clock and runs the messages due in that time; idle only
        // runs those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
