package com.dorrobex.socketserverclient;

import com.dorrobex.socketserverclient.socket.SocketClient;
import com.dorrobex.socketserverclient.socket.helper.SocketClientAddress;
import com.dorrobex.socketserverclient.socket.helper.SocketConfigure;
import com.dorrobex.socketserverclient.socket.helper.SocketHeartBeatHelper;
import com.dorrobex.socketserverclient.socket.helper.SocketPacketHelper;

/**
 * A client of this device's own socket server, the one that startServer (not single) started.
 */
public class TestClient {

    private SocketClient localSocketClient;

    /**
     * @param ip      the server's address; null is this device
     * @param timeout the connection timeout, in seconds
     */
    public void connect(String ip, int timeout) {
        // SocketClientAddress takes milliseconds, so a timeout of 5 seconds becomes 5000.
        localSocketClient = new SocketClient(new SocketConfigure()
                .setAddress(new SocketClientAddress(ip, ServerControle.socketSet.getPort(), timeout * 1000))
                .setCharsetName(ServerControle.socketSet.getCharSet())
                .setSocketPacketHelper(new SocketPacketHelper())
                .setHeartBeatHelper(new SocketHeartBeatHelper()));
        // Returns before the connection is made; connecting happens on the client's send thread,
        // and a failure only shows as onDisconnected.
        localSocketClient.connect();
    }

    public SocketClient getLocalSocketClient() {
        return localSocketClient;
    }
}
