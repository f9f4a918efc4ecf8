/*
 * Runs one TCP connection and reports it to registered delegates. connect, sendString and sendData
 * queue work on a per-connection single-thread executor, so connecting, writes and heartbeats run
 * one at a time in the order queued. begin then starts a read thread that cuts packets with the
 * SocketPacketHelper and passes each one to every delegate. A shared daemon timer closes a
 * connection whose write outlasts the send timeout, and the lock-guarded disconnected flag lets
 * disconnect run once and stops later work from being queued.
 */
package com.dorrobex.socketserverclient.socket;

import com.dorrobex.socketserverclient.socket.helper.CharsetUtil;
import com.dorrobex.socketserverclient.socket.helper.SocketClientAddress;
import com.dorrobex.socketserverclient.socket.helper.SocketClientDelegate;
import com.dorrobex.socketserverclient.socket.helper.SocketConfigure;
import com.dorrobex.socketserverclient.socket.helper.SocketHeartBeatHelper;
import com.dorrobex.socketserverclient.socket.helper.SocketPacketHelper;
import com.dorrobex.socketserverclient.socket.helper.SocketResponsePacket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * One TCP connection. Connecting, sending and heartbeats run in order on the connection's own
 * send thread; received packets reach the delegates from its read thread.
 */
public class SocketClient {

    /**
     * Closes a connection whose packet is not written within the send timeout.
     */
    private static final ScheduledExecutorService sendTimeouts = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // Daemon, so this shared timer never keeps the JVM running on its own.
            thread.setDaemon(true);
            return thread;
        }
    });

    private final SocketConfigure configure;
    private final ScheduledExecutorService sendThread = Executors.newSingleThreadScheduledExecutor();
    private final List<SocketClientDelegate> delegates = new CopyOnWriteArrayList<>();
    /**
     * Package-private so SocketServerClient can supply an accepted socket; connect creates one
     * otherwise.
     */
    Socket socket;
    private boolean disconnected;

    public SocketClient(SocketConfigure configure) {
        this.configure = configure;
    }

    public void registerSocketClientDelegate(SocketClientDelegate delegate) {
        delegates.add(delegate);
    }

    /**
     * Connects to the configured address within its timeout; a null IP is this device.
     */
    public void connect() {
        execute(new Runnable() {
            @Override
            public void run() {
                SocketClientAddress address = configure.getAddress();
                synchronized (SocketClient.this) {
                    socket = new Socket();
                }
                try {
                    // The timeout is in milliseconds and a null IP resolves to loopback. Unknown
                    // hosts and failed or timed-out connects are IOExceptions, so delegates get
                    // onDisconnected without ever getting onConnected.
                    socket.connect(new InetSocketAddress(InetAddress.getByName(address.getRemoteIP()), address.getRemotePort()), address.getConnectionTimeout());
                    begin();
                } catch (IOException e) {
                    disconnect();
                }
            }
        });
    }

    public void sendString(String message) {
        // Encoding happens on the caller's thread; only the write is queued.
        sendData(CharsetUtil.stringToData(message, configure.getCharsetName()));
    }

    public void sendData(final byte[] data) {
        execute(new Runnable() {
            @Override
            public void run() {
                write(data);
            }
        });
    }

    /**
     * Starts heartbeats and reading on the connected socket.
     */
    void begin() {
        final SocketPacketHelper packetHelper = configure.getSocketPacketHelper();
        final SocketHeartBeatHelper heartBeatHelper = configure.getHeartBeatHelper();
        long interval = heartBeatHelper.getHeartBeatInterval();
        synchronized (this) {
            // Once a disconnect has shut the executor down, scheduling on it would be rejected.
            // Checking under the lock keeps disconnect from slipping in between the check and the
            // scheduling.
            if (disconnected) {
                return;
            }
            if (heartBeatHelper.isSendHeartBeatEnabled() && interval > 0) {
                // Because heartbeats run on the send executor, they never interleave with a queued
                // packet. For example, an interval of 5000 sends at 5 s, 10 s and 15 s after
                // begin.
                sendThread.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = heartBeatHelper.getSendData();
                        if (data != null) {
                            write(data);
                        }
                    }
                }, interval, interval, TimeUnit.MILLISECONDS);
            }
        }
        // onConnected reaches delegates before the read thread exists, so no onResponse precedes
        // it.
        for (SocketClientDelegate delegate : delegates) {
            delegate.onConnected(this);
        }
        // Manually starts no read thread, so nothing here reads the socket.
        if (packetHelper.getReadStrategy() == SocketPacketHelper.ReadStrategy.Manually) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (packetHelper.isReceiveTimeoutEnabled()) {
                        // In milliseconds. A silent peer then raises SocketTimeoutException, an
                        // IOException, which ends the connection.
                        socket.setSoTimeout((int) packetHelper.getReceiveTimeout());
                    }
                    InputStream in = new BufferedInputStream(socket.getInputStream());
                    while (true) {
                        SocketResponsePacket packet = new SocketResponsePacket(packetHelper.readPacket(in));
                        packet.setHeartBeat(heartBeatHelper.isHeartBeat(packet));
                        for (SocketClientDelegate delegate : delegates) {
                            delegate.onResponse(SocketClient.this, packet);
                        }
                    }
                } catch (IOException e) {
                    // The connection ended, or nothing arrived within the receive timeout.
                    disconnect();
                }
            }
        }).start();
    }

    /**
     * Work queued after disconnect is dropped, since the executor has already been shut down.
     */
    private synchronized void execute(Runnable task) {
        if (!disconnected) {
            sendThread.execute(task);
        }
    }

    private void write(byte[] data) {
        SocketPacketHelper packetHelper = configure.getSocketPacketHelper();
        ScheduledFuture<?> timeout = null;
        // If writePacket is still blocked when this fires, closing the socket makes it fail with
        // an IOException, and the second disconnect call returns at once.
        if (packetHelper.isSendTimeoutEnabled()) {
            timeout = sendTimeouts.schedule(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            }, packetHelper.getSendTimeout(), TimeUnit.MILLISECONDS);
        }
        try {
            packetHelper.writePacket(socket.getOutputStream(), data);
        } catch (IOException e) {
            disconnect();
        } finally {
            if (timeout != null) {
                // A write that finished in time cancels the pending close.
                timeout.cancel(false);
            }
        }
    }

    /**
     * Closes the connection and reports it once.
     */
    void disconnect() {
        synchronized (this) {
            if (disconnected) {
                return;
            }
            disconnected = true;
            // Interrupts a running task and drops queued sends and heartbeats.
            sendThread.shutdownNow();
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Called outside the lock, so a delegate never runs while holding this client's monitor.
        for (SocketClientDelegate delegate : delegates) {
            delegate.onDisconnected(this);
        }
    }
}
