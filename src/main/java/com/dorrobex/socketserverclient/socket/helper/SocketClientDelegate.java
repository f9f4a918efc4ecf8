/*
 * Callbacks from a SocketClient. onResponse comes from its read thread, and onDisconnected comes
 * at most once per client.
 */
package com.dorrobex.socketserverclient.socket.helper;

import android.support.annotation.NonNull;

import com.dorrobex.socketserverclient.socket.SocketClient;

public interface SocketClientDelegate {
    void onConnected(SocketClient client);

    void onDisconnected(SocketClient client);

    void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket);
}
