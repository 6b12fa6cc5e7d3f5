/*
 * Stand-in for the OpenVPN engine's service (the engine is a device-level host, not rebuilt here):
 * no tunnel is made. Once started it reports CONNECTED, and its management's stopVPN reports
 * NOPROCESS and stops it. Each state it reports goes out as the VPN_STATUS broadcast.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IBinder binder = new LocalBinder();
    private Management management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /** Control of the running VPN. */
    public class Management {
        /**
         * replaceConnection is ignored; the state always becomes NOPROCESS and the service stops.
         */
        public void stopVPN(boolean replaceConnection) {
            management = null;
            report("NOPROCESS", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    }

    /** Null until the VPN has been started. */
    public Management getManagement() {
        return management;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        management = new Management();
        // Reports connected at once with no tunnel, where the engine's service passes through
        // connecting states first.
        report("CONNECTED", VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    private void report(String state, VpnStatus.ConnectionStatus level) {
        VpnStatus.updateStateString(state, "", 0, level);
        Intent intent = new Intent("de.blinkt.openvpn.VPN_STATUS");
        intent.putExtra("status", level.name());
        intent.putExtra("detailstatus", state);
        sendBroadcast(intent);
    }
}
