/*
 * Holds the remote IP, port and connection timeout that a SocketClient connects with.
 */
package com.dorrobex.socketserverclient.socket.helper;

/**
 * Where a client connects to. A null remoteIP means this device.
 */
public class SocketClientAddress implements Cloneable {
    private String remoteIP;
    private int remotePort;
    /**
     * Milliseconds.
     */
    private int connectionTimeout;

    public SocketClientAddress(String remoteIP, int remotePort, int connectionTimeout) {
        this.remoteIP = remoteIP;
        this.remotePort = remotePort;
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Object.clone gives a shallow copy, which is a full one here since the fields are a String
     * and ints.
     */
    public SocketClientAddress copy() {
        try {
            return (SocketClientAddress) clone();
        } catch (CloneNotSupportedException e) {
            // Can't happen while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }
}
