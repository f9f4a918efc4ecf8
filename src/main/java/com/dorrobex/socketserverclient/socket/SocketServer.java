/*
 * Listens on a TCP port and turns each accepted socket into a SocketServerClient.
 * beginListenFromPort binds the port and starts an accept thread. For each client, accept
 * registers an internal delegate that removes it from clients and forwards onClientDisconnected,
 * then reports onClientConnected and starts the client's reading. stopListen closes the listening
 * socket, waits for the accept thread, disconnects every client and reports the stop. A change to
 * the charset name only reaches clients accepted afterwards.
 */
package com.dorrobex.socketserverclient.socket;

import com.dorrobex.socketserverclient.socket.helper.SocketClientDelegate;
import com.dorrobex.socketserverclient.socket.helper.SocketConfigure;
import com.dorrobex.socketserverclient.socket.helper.SocketHeartBeatHelper;
import com.dorrobex.socketserverclient.socket.helper.SocketPacketHelper;
import com.dorrobex.socketserverclient.socket.helper.SocketResponsePacket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TCP server. Each accepted connection is a SocketServerClient with copies of the charset,
 * packet and heartbeat settings that the server has when it accepts it.
 */
public class SocketServer {

    private final List<SocketServerDelegate> delegates = new CopyOnWriteArrayList<>();
    /**
     * Holds the clients currently connected. CopyOnWriteArrayList lets disconnects remove entries
     * while stopListen iterates a snapshot.
     */
    private final List<SocketServerClient> clients = new CopyOnWriteArrayList<>();
    private final SocketPacketHelper socketPacketHelper = new SocketPacketHelper();
    private final SocketHeartBeatHelper heartBeatHelper = new SocketHeartBeatHelper();
    private String charsetName = "UTF-8";
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private int port;

    public void registerSocketServerDelegate(SocketServerDelegate delegate) {
        delegates.add(delegate);
    }

    /**
     * Opens the port, reports onServerBeginListen and accepts clients in the background. A port
     * that can't be opened is reported by onServerStopListen.
     */
    public void beginListenFromPort(int port) {
        // Stored first so getPort reports the requested port even when binding fails.
        this.port = port;
        final ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            for (SocketServerDelegate delegate : delegates) {
                delegate.onServerStopListen(this, port);
            }
            return;
        }
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        accept(serverSocket.accept());
                    }
                } catch (IOException e) {
                    // stopListen closed the listening socket.
                }
            }
        });
        synchronized (this) {
            this.serverSocket = serverSocket;
            this.acceptThread = acceptThread;
            // Port 0 asks the system for a free port; the bound port replaces it here, so
            // delegates and getPort see the real one.
            this.port = serverSocket.getLocalPort();
        }
        for (SocketServerDelegate delegate : delegates) {
            delegate.onServerBeginListen(this, this.port);
        }
        acceptThread.start();
    }

    /**
     * Reports the client before anything is read from it.
     */
    private void accept(Socket socket) {
        // The helpers passed in are the server's own instances, so every client reads and writes
        // with the same SocketPacketHelper and SocketHeartBeatHelper objects.
        final SocketServerClient client = new SocketServerClient(socket, new SocketConfigure()
                .setCharsetName(charsetName)
                .setSocketPacketHelper(socketPacketHelper)
                .setHeartBeatHelper(heartBeatHelper));
        // Registered before the client is added or started, so a client that fails at once is
        // still removed and reported.
        client.registerSocketClientDelegate(new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient socketClient) {}

            @Override
            public void onDisconnected(SocketClient socketClient) {
                clients.remove(client);
                for (SocketServerDelegate delegate : delegates) {
                    delegate.onClientDisconnected(SocketServer.this, client);
                }
            }

            @Override
            public void onResponse(SocketClient socketClient, SocketResponsePacket responsePacket) {}
        });
        clients.add(client);
        // Runs on the accept thread, as does begin, so a slow delegate delays accepting the next
        // connection.
        for (SocketServerDelegate delegate : delegates) {
            delegate.onClientConnected(this, client);
        }
        client.begin();
    }

    /**
     * Closes the listening socket and every client, and reports onServerStopListen; the server
     * can listen again afterwards.
     */
    public void stopListen() {
        ServerSocket serverSocket;
        synchronized (this) {
            serverSocket = this.serverSocket;
            // Clearing the field under the lock makes a second stopListen, or one after a failed
            // bind, return without reporting.
            this.serverSocket = null;
        }
        if (serverSocket == null) {
            return;
        }
        try {
            // Closing makes the blocked accept() throw, which ends the accept thread's loop.
            serverSocket.close();
            // The port is free again only once the accept thread has left accept().
            acceptThread.join();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        for (SocketServerClient client : clients) {
            // Each disconnect removes its client from clients through the internal delegate; the
            // loop walks a snapshot, so every client is still visited.
            client.disconnect();
        }
        for (SocketServerDelegate delegate : delegates) {
            delegate.onServerStopListen(this, port);
        }
    }

    public int getPort() {
        return port;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public SocketPacketHelper getSocketPacketHelper() {
        return socketPacketHelper;
    }

    public SocketHeartBeatHelper getHeartBeatHelper() {
        return heartBeatHelper;
    }
}
