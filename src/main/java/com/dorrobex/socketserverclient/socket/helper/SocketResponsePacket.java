/*
 * Carries the data from readPacket and a heartbeat flag that SocketClient's read thread sets
 * before any delegate sees the packet.
 */
package com.dorrobex.socketserverclient.socket.helper;

/**
 * One received packet, without its header and trailer.
 */
public class SocketResponsePacket {
    private final byte[] data;
    private boolean heartBeat;

    public SocketResponsePacket(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getData() {
        return data;
    }

    public boolean isHeartBeat() {
        return heartBeat;
    }

    public void setHeartBeat(boolean heartBeat) {
        this.heartBeat = heartBeat;
    }
}
