/*
 * Looks up an address of this device other than loopback. It walks the interfaces and their
 * addresses in the order the platform lists them and takes the first match.
 */
package com.dorrobex.socketserverclient.socket.helper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class IPUtil {

    /**
     * The device's first non-loopback address, IPv4 only when useIPv4 is set; null when it has none.
     */
    public static String getLocalIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (!useIPv4 || address instanceof Inet4Address)) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failing interface lookup is printed and treated as having no address.
            e.printStackTrace();
        }
        return null;
    }
}
