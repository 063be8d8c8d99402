package com.sellemex.musik90;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether downloads may run, from the state of the machine's network interfaces.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /** true when some interface is up; loopback counts, as the local server serves on it */
    public static boolean isAllowed() {
        return hasInterfaceUp(true);
    }

    /** true when a non-loopback interface is up, so downloads may start unasked */
    public static boolean allowsBackgroundDownload() {
        return hasInterfaceUp(false);
    }

    private static boolean hasInterfaceUp(boolean loopbackCounts) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the machine has no interfaces, which
            // counts as none up.
            while(interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if(ni.isUp() && (loopbackCounts || !ni.isLoopback())) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // If the interfaces cannot be queried, downloads are not allowed.
            return false;
        }
        return false;
    }
}
