package com.galrenor.lawsofhumannature;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has any network to download over.
 */
public class NetworkChecker {

    /**
     * True when a network interface other than loopback is up. It needs no Context, so it says
     * nothing of whether that network reaches the internet.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // The interfaces could not be read: count that as no network.
        }
        return false;
    }
}
