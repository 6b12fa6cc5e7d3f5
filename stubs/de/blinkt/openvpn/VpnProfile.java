/*
 * Stand-in for the OpenVPN engine's profile (the engine is a device-level host, not rebuilt here):
 * a parsed configuration under a name.
 */
package de.blinkt.openvpn;

/**
 * Keeps only the name; the engine's profile holds every option.
 */
public class VpnProfile {

    public String mName;
}
