/*
 * Stand-in for the OpenVPN engine's launcher (the engine is a device-level host, not rebuilt
 * here): it starts OpenVPNService for a profile.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        ProfileManager.setConnectedVpnProfile(profile);
        // Unlike the engine's launcher, the intent names no profile.
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
