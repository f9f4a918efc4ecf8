package com.dorrobex.socketserverclient.socket;

import com.dorrobex.socketserverclient.socket.helper.SocketConfigure;

import java.net.Socket;

/**
 * The server's side of an accepted connection, with copies of the server's settings.
 */
public class SocketServerClient extends SocketClient {

    /**
     * Takes a socket that accept already connected; the server calls begin on it, never connect.
     */
    SocketServerClient(Socket socket, SocketConfigure configure) {
        super(configure);
        this.socket = socket;
    }
}
