/*
 * Holds socket client settings behind fluent setters that return the same instance, so calls can
 * be chained. The address, packet-helper and heart-beat setters store the result of the argument's
 * copy() rather than the argument itself, and the getters return that stored object. A null
 * argument to those three setters throws NullPointerException; the charset name is stored as
 * given.
 */
package com.dorrobex.socketserverclient.socket.helper;

public class SocketConfigure {
    /**
     * Same object as this; each setter returns it to allow chaining.
     */
    final SocketConfigure self = this;
    private String charsetName;
    private SocketClientAddress address;
    private SocketPacketHelper socketPacketHelper;
    private SocketHeartBeatHelper heartBeatHelper;
    public SocketConfigure setCharsetName(String charsetName) {
        this.charsetName = charsetName;
        return self;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public SocketConfigure setAddress(SocketClientAddress address) {
        this.address = address.copy();
        return self;
    }

    public SocketClientAddress getAddress() {
        return address;
    }

    public SocketConfigure setSocketPacketHelper(SocketPacketHelper socketPacketHelper) {
        this.socketPacketHelper = socketPacketHelper.copy();
        return self;
    }

    public SocketPacketHelper getSocketPacketHelper() {
        return socketPacketHelper;
    }

    public SocketConfigure setHeartBeatHelper(SocketHeartBeatHelper heartBeatHelper) {
        this.heartBeatHelper = heartBeatHelper.copy();
        return self;
    }

    public SocketHeartBeatHelper getHeartBeatHelper() {
        return heartBeatHelper;
    }
}
