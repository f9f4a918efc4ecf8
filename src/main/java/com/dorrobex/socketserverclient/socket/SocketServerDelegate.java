/*
 * Callbacks a SocketServer makes: listening began or stopped (including a failed bind), and a
 * client was accepted or disconnected.
 */
package com.dorrobex.socketserverclient.socket;

public interface SocketServerDelegate {
    void onServerBeginListen(SocketServer server, int port);

    void onServerStopListen(SocketServer server, int port);

    void onClientConnected(SocketServer server, SocketServerClient client);

    void onClientDisconnected(SocketServer server, SocketServerClient client);
}
