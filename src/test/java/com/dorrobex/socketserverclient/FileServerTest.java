/*
 * Checks the module's HTTP file sharing through its startHttpFileServer and stopHttpFileServer
 * calls under Robolectric. Each test shares temporary files, fetches the returned URLs over
 * loopback and compares content types and bodies. The tests also cover reuse of a running server's
 * port, a single-mode server shared across module instances, and refusals for a missing file, an
 * empty path and a busy port.
 */
package com.dorrobex.socketserverclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class FileServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UZSocketServiceMoudle module;

    @Before
    public void load() {
        module = ModuleHost.load(false);
    }

    private File file(String name, String content) throws Exception {
        // TemporaryFolder deletes these files after each test.
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String share(UZSocketServiceMoudle module, File file, int port, boolean single) throws Exception {
        JSONObject params = new JSONObject().put("filePath", file.getPath()).put("port", port).put("single", single);
        Results results = new Results();
        ModuleHost.call(module, "startHttpFileServer", params, results);
        return results.next().getString("url");
    }

    /**
     * Fetches the URL's path and query from 127.0.0.1.
     */
    private static HttpURLConnection get(String url) throws Exception {
        URL shared = new URL(url);
        return (HttpURLConnection) new URL("http://127.0.0.1:" + shared.getPort() + shared.getFile()).openConnection();
    }

    private static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void sharedFilesAreFetchedByTheirUrlsUntilTheServerStops() throws Exception {
        String first = share(module, file("first.txt", "first file"), 8091, false);
        // The &, +, %20 and # in this name must survive the URL round trip for the second body to
        // match.
        String second = share(module, file("a & b+c%20#.txt", "second file"), 8092, false);
        // Although 8092 was asked for, the second share still gets 8091, because the running
        // server is reused with its own port.
        assertEquals(8091, new URL(second).getPort());

        HttpURLConnection connection = get(first);
        // The content type follows the file's extension, as the .html case in the next test shows.
        assertEquals("text/plain", connection.getContentType());
        assertEquals("first file", body(connection));
        assertEquals("second file", body(get(second)));

        assertTrue(Results.call(module, "stopHttpFileServer", "{}").getBoolean("status"));
        // A second stop finds nothing running, so the first stop ended the server.
        assertEquals("no fileServer", Results.call(module, "stopHttpFileServer", "{}").getString("msg"));
    }

    @Test
    public void concurrentRequestsEachGetTheirOwnFile() throws Exception {
        final String text = share(module, file("first.txt", "first file"), 8096, false);
        final String html = share(module, file("second.html", "second file"), 8096, false);
        ExecutorService clients = Executors.newFixedThreadPool(8);
        List<Future<String>> replies = new ArrayList<>();
        // 100 requests on 8 threads alternate between the two files, so requests in flight at the
        // same time ask for different files.
        for (int i = 0; i < 100; i++) {
            final String url = i % 2 == 0 ? text : html;
            replies.add(clients.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    HttpURLConnection connection = get(url);
                    return connection.getContentType() + " " + body(connection);
                }
            }));
        }
        for (int i = 0; i < replies.size(); i++) {
            // Reply i must match the file its own request asked for, by parity: even is the text
            // file, odd is the HTML one.
            assertEquals(i % 2 == 0 ? "text/plain first file" : "text/html second file", replies.get(i).get());
        }
        clients.shutdown();
        Results.call(module, "stopHttpFileServer", "{}");
    }

    @Test
    public void singleFileServerIsSharedByEveryModuleInstance() throws Exception {
        UZSocketServiceMoudle other = new UZSocketServiceMoudle(new UZWebView(RuntimeEnvironment.getApplication(), false));
        share(module, file("first.txt", "first file"), 8093, true);
        // A second module instance also shares in single mode, and its link serves its own file.
        String second = share(other, file("second.txt", "second file"), 8094, true);
        assertEquals("second file", body(get(second)));
        // Without single set, stop looks for a non-single server and finds none.
        assertEquals("no fileServer", Results.call(other, "stopHttpFileServer", "{}").getString("msg"));
        assertTrue(Results.call(other, "stopHttpFileServer", "{\"single\":true}").getBoolean("status"));
        // After other stopped the single server, module finds none, so both instances used the
        // same one.
        assertEquals("no fileServer", Results.call(module, "stopHttpFileServer", "{\"single\":true}").getString("msg"));
    }

    @Test
    public void missingFilesEmptyPathsAndBusyPortsAreRefused() throws Exception {
        String missing = new File(folder.getRoot(), "missing.txt").getPath();
        // The file doesn't exist, so start is refused with the message has no file.
        assertEquals("has no file", Results.call(module, "startHttpFileServer", "{\"filePath\":\"" + missing + "\"}").getString("msg"));
        assertEquals("parameter error", Results.call(module, "startHttpFileServer", "{\"filePath\":\"\"}").getString("msg"));
        // This socket holds port 8095 open until the block ends, so the server can't bind it.
        try (ServerSocket busy = new ServerSocket(8095)) {
            JSONObject params = new JSONObject().put("filePath", file("first.txt", "first").getPath()).put("port", 8095);
            assertFalse(Results.call(module, "startHttpFileServer", params.toString()).getBoolean("status"));
        }
        // None of the refused starts left a server running.
        assertEquals("no fileServer", Results.call(module, "stopHttpFileServer", "{}").getString("msg"));
    }
}
