/*
 * Drives the module's server methods end to end under Robolectric, with real TCP sockets on the
 * loopback address. Each test loads a fresh module, starts a server on a port no other test uses,
 * and connects plain sockets to it. It then reads the server call's callbacks in order from its
 * Results queue: the listening status, a link event per client, then messages, heartbeats and
 * unlink events. Most tests end with stopServer so the server does not outlive the test.
 */
package com.dorrobex.socketserverclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class SocketServerTest {

    private UZSocketServiceMoudle module;

    @Before
    public void load() {
        // Runs before every test, so no module state carries over from one test to the next.
        module = ModuleHost.load(false);
    }

    /**
     * Starts a server and takes its "listening" callback.
     */
    private Results start(String params) throws Exception {
        Results server = new Results();
        ModuleHost.call(module, "startServer", new JSONObject(params), server);
        // The first callback of a successful start is expected to carry status true; anything else
        // fails with the callback's JSON as the message.
        JSONObject listening = server.next();
        assertTrue(listening.toString(), listening.getBoolean("status"));
        return server;
    }

    private static Socket connect(Results server, int port, int clientId) throws Exception {
        Socket client = new Socket("127.0.0.1", port);
        // The five-second read timeout makes a read that gets no data fail instead of hanging the
        // test.
        client.setSoTimeout(5000);
        // Each accepted client is expected to give one link callback, with ids counted from 1 in
        // connect order, e.g. 1 then 2.
        JSONObject link = server.next();
        assertTrue(link.getBoolean("link"));
        assertEquals(clientId, link.getInt("clientId"));
        return client;
    }

    private static byte[] read(Socket client, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until exactly length bytes arrive, and throws if the stream ends or the
        // timeout passes first.
        new DataInputStream(client.getInputStream()).readFully(bytes);
        return bytes;
    }

    @Test
    public void startServerReportsEachClientAndItsMessagesAndRefusesASecondStart() throws Exception {
        Results server = start("{\"port\":2301}");
        Socket first = connect(server, 2301, 1);
        // The newline ends the message, which is reported without it as "hello".
        first.getOutputStream().write("hello\n".getBytes());
        JSONObject message = server.next();
        assertEquals("hello", message.getString("receiveMsg"));
        assertEquals(1, message.getInt("clientId"));
        Socket second = connect(server, 2301, 2);
        second.getOutputStream().write("again\n".getBytes());
        assertEquals(2, server.next().getInt("clientId"));

        assertEquals("already start", Results.call(module, "startServer", "{\"port\":2301}").getString("msg"));
        Results.call(module, "stopServer", "{}");
    }

    @Test
    public void stopServerClosesClientsAndThenHasNoStart() throws Exception {
        Results server = start("{\"port\":2302}");
        Socket client = connect(server, 2302, 1);
        // stopServer answers on its own callback, while the server's callback is expected to get
        // the client's unlink and then "server stop".
        assertTrue(Results.call(module, "stopServer", "{}").getBoolean("status"));
        assertFalse(server.next().getBoolean("link"));
        assertEquals("server stop", server.next().getString("msg"));
        // read returning -1 means the server closed the client's connection.
        assertEquals(-1, client.getInputStream().read());
        assertEquals("has no start", Results.call(module, "stopServer", "{}").getString("msg"));

        // start asserts status true, so this passes only if the port can be listened on again
        // after the stop.
        start("{\"port\":2302}");
        Results.call(module, "stopServer", "{}");
    }

    @Test
    public void sendMessageReachesTheNamedClientFramedBySendSettings() throws Exception {
        Results server = start("{\"port\":2303,\"send\":{\"head\":\"<\",\"end\":\">\"}}");
        Socket client = connect(server, 2303, 1);
        assertTrue(Results.call(module, "sendMessage", "{\"id\":1,\"data\":\"hi\"}").getBoolean("status"));
        // The send settings wrap the data: "<" + "hi" + ">" gives the 4 bytes read here.
        assertEquals("<hi>", new String(read(client, 4)));
        // Unknown ids are expected to be named in the message, here 9.
        assertEquals("has no client-9", Results.call(module, "sendMessage", "{\"id\":9,\"data\":\"hi\"}").getString("msg"));
        Results.call(module, "stopServer", "{}");
        assertEquals("no server", Results.call(module, "sendMessage", "{\"id\":1,\"data\":\"hi\"}").getString("msg"));
    }

    @Test
    public void getAddressReportsThePort() throws Exception {
        start("{\"port\":2304}");
        assertEquals(2304, Results.call(module, "getAddress", "{}").getInt("port"));
        Results.call(module, "stopServer", "{}");
    }

    @Test
    public void singleServerIsSharedByEveryModuleInstance() throws Exception {
        Results server = start("{\"port\":2305,\"single\":true}");
        UZSocketServiceMoudle other = new UZSocketServiceMoudle(new UZWebView(RuntimeEnvironment.getApplication(), false));
        // A single server already runs on 2305, so a start from another module instance is refused
        // even for another port.
        assertEquals("already start", Results.call(other, "startServer", "{\"port\":2306,\"single\":true}").getString("msg"));
        // Without the single flag the call looks at this instance's own server, which it does not
        // have.
        assertEquals("no server", Results.call(other, "getAddress", "{}").getString("msg"));
        assertEquals(2305, Results.call(other, "getAddress", "{\"single\":true}").getInt("port"));
        connect(server, 2305, 1);
        assertTrue(Results.call(other, "sendMessage", "{\"id\":1,\"data\":\"hi\",\"single\":true}").getBoolean("status"));
        assertTrue(Results.call(other, "stopServer", "{\"single\":true}").getBoolean("status"));
        // Stopping the single server is expected to leave no bound service connection in the
        // application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals("has no start", Results.call(module, "stopServer", "{\"single\":true}").getString("msg"));
    }

    @Test
    public void testClientConnectsToThisDevicesServerAndSends() throws Exception {
        Results server = start("{\"port\":2307}");
        ModuleHost.call(module, "clientConnect", new JSONObject(), new Results());
        // The test expects clientConnect, given no parameters, to reach the server started on 2307
        // as its first client.
        assertEquals(1, server.next().getInt("clientId"));
        ModuleHost.call(module, "clientSend", new JSONObject(), new Results());
        assertEquals("123456", server.next().getString("receiveMsg"));
        Results.call(module, "stopServer", "{}");
    }

    @Test
    public void receiveTakesHeaderAndTrailerOff() throws Exception {
        Results server = start("{\"port\":2308,\"receive\":{\"head\":\"#\",\"end\":\"!!\"}}");
        Socket client = connect(server, 2308, 1);
        // With head "#" and end "!!", the lone "!" in "ab!c" is data and the frame ends at "!!".
        // The next frame keeps its newline, giving "d\n".
        client.getOutputStream().write("#ab!c!!#d\n!!".getBytes());
        assertEquals("ab!c", server.next().getString("receiveMsg"));
        assertEquals("d\n", server.next().getString("receiveMsg"));
        Results.call(module, "stopServer", "{}");
    }

    @Test
    public void byLengthPacketsCarryTheCountOfBytesThatFollow() throws Exception {
        Results server = start("{\"port\":2309,\"send\":{\"end\":\";\",\"sendByLength\":{\"length\":2}},"
                + "\"receive\":{\"receiveByLength\":{\"length\":4}}}");
        Socket client = connect(server, 2309, 1);
        // A four-byte big-endian count 0,0,0,3 covers 'a', '\n' and 'c'; the trailing 'x' is left
        // over after the packet.
        client.getOutputStream().write(new byte[]{0, 0, 0, 3, 'a', '\n', 'c', 'x'});
        assertEquals("a\nc", server.next().getString("receiveMsg"));
        Results.call(module, "sendMessage", "{\"id\":1,\"data\":\"xyz\"}");
        // The reply is expected as a four-byte count of 4, followed by "xyz" and the ';' end.
        assertArrayEquals(new byte[]{0, 0, 0, 4, 'x', 'y', 'z', ';'}, read(client, 8));
        Results.call(module, "stopServer", "{}");
    }

    @Test
    public void aTwoByteLengthFieldIsReadByEitherServer() throws Exception {
        Results server = start("{\"port\":2313,\"receive\":{\"receiveByLength\":{\"length\":2}}}");
        Results single = start("{\"port\":2314,\"single\":true,\"receive\":{\"receiveByLength\":{\"length\":2}}}");
        // A two-byte count, 0,3, covers "abc"; the single server on 2314 reads 0,2 as "de" in the
        // same way.
        connect(server, 2313, 1).getOutputStream().write(new byte[]{0, 3, 'a', 'b', 'c'});
        connect(single, 2314, 1).getOutputStream().write(new byte[]{0, 2, 'd', 'e'});
        assertEquals("abc", server.next().getString("receiveMsg"));
        assertEquals("de", single.next().getString("receiveMsg"));
        Results.call(module, "stopServer", "{}");
        Results.call(module, "stopServer", "{\"single\":true}");
    }

    @Test
    public void heartbeatsAreSentAtTheIntervalAndRecognisedWhenReceived() throws Exception {
        Results server = start("{\"port\":2310,\"heart\":{\"heartTime\":1,\"sendHeartMsg\":\"ping\",\"receiveHeartMsg\":\"pong\"}}");
        Socket client = connect(server, 2310, 1);
        // heartTime 1 means "ping" should arrive well inside the five-second read timeout.
        assertEquals("ping", new String(read(client, 4)));
        client.getOutputStream().write("pong\npongs\n".getBytes());
        // Only a line equal to "pong" counts as a heartbeat; "pongs" merely starts with it and is
        // reported as an ordinary message.
        assertEquals("pong", server.next().getString("heartMsg"));
        assertEquals("pongs", server.next().getString("receiveMsg"));
        Results.call(module, "stopServer", "{}");
    }

    @Test
    public void aClientThatSendsNothingWithinTheReceiveTimeoutIsClosed() throws Exception {
        Results server = start("{\"port\":2311,\"receive\":{\"outTime\":1}}");
        Socket client = connect(server, 2311, 1);
        // With outTime 1 and no data sent, client 1 is expected to be unlinked.
        JSONObject link = server.next();
        assertFalse(link.getBoolean("link"));
        assertEquals(1, link.getInt("clientId"));
        assertEquals(-1, client.getInputStream().read());
        Results.call(module, "stopServer", "{}");
    }

    @Test
    public void aBusyPortStopsTheServer() throws Exception {
        try (ServerSocket busy = new ServerSocket(2312)) {
            // The port is held here, so the first callback of startServer is expected to be
            // "server stop" rather than a listening status.
            assertEquals("server stop", Results.call(module, "startServer", "{\"port\":2312}").getString("msg"));
        }
        // The stop runs after the try block has released the port.
        Results.call(module, "stopServer", "{}");
    }
}
