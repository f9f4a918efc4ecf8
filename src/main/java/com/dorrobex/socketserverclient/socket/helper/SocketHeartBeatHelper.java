/*
 * Configures heartbeats for a SocketClient. begin schedules getSendData every heartBeatInterval
 * milliseconds when sending is enabled, and the read thread marks each packet using isHeartBeat. A
 * builder or checker callback, when set, takes precedence over the fixed default byte arrays.
 */
package com.dorrobex.socketserverclient.socket.helper;

import java.util.Arrays;

/**
 * What a connection sends as a heartbeat and at what interval, and which received packets are
 * heartbeats.
 */
public class SocketHeartBeatHelper implements Cloneable {

    public interface SendDataBuilder {
        byte[] obtainSendHeartBeatData(SocketHeartBeatHelper heartBeatHelper);
    }

    public interface ReceiveHeartBeatPacketChecker {
        boolean isReceiveHeartBeatPacket(SocketHeartBeatHelper heartBeatHelper, SocketResponsePacket responsePacket);
    }

    private byte[] defaultSendData;
    private byte[] defaultReceiveData;
    private SendDataBuilder sendDataBuilder;
    private ReceiveHeartBeatPacketChecker receiveHeartBeatPacketChecker;
    /**
     * Milliseconds.
     */
    private long heartBeatInterval;
    private boolean sendHeartBeatEnabled;

    /**
     * clone is shallow, so the copy shares the byte arrays and callbacks with the original.
     */
    public SocketHeartBeatHelper copy() {
        try {
            return (SocketHeartBeatHelper) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the SendDataBuilder makes, else the default send data.
     */
    public byte[] getSendData() {
        // A null result, for example no builder and no default data set, makes SocketClient skip
        // that beat.
        return sendDataBuilder != null ? sendDataBuilder.obtainSendHeartBeatData(this) : defaultSendData;
    }

    public boolean isHeartBeat(SocketResponsePacket responsePacket) {
        if (receiveHeartBeatPacketChecker != null) {
            return receiveHeartBeatPacketChecker.isReceiveHeartBeatPacket(this, responsePacket);
        }
        // Without a checker, a packet is a heartbeat only when its bytes equal the default receive
        // data exactly. With none set, Arrays.equals against null is false for any non-null packet
        // data.
        return Arrays.equals(defaultReceiveData, responsePacket.getData());
    }

    public void setDefaultSendData(byte[] defaultSendData) {
        this.defaultSendData = defaultSendData;
    }

    public void setDefaultReceiveData(byte[] defaultReceiveData) {
        this.defaultReceiveData = defaultReceiveData;
    }

    public void setSendDataBuilder(SendDataBuilder sendDataBuilder) {
        this.sendDataBuilder = sendDataBuilder;
    }

    public void setReceiveHeartBeatPacketChecker(ReceiveHeartBeatPacketChecker receiveHeartBeatPacketChecker) {
        this.receiveHeartBeatPacketChecker = receiveHeartBeatPacketChecker;
    }

    public long getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(long heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }

    /**
     * SocketClient sends heartbeats only when this is true and the interval is above zero.
     */
    public boolean isSendHeartBeatEnabled() {
        return sendHeartBeatEnabled;
    }

    public void setSendHeartBeatEnabled(boolean sendHeartBeatEnabled) {
        this.sendHeartBeatEnabled = sendHeartBeatEnabled;
    }
}
