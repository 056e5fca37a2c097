/*
 * Tests Helper.getJsonFromWebAPI against a local HttpServer, the two size formatters, and
 * Session's save, load and clear. setUp starts the server on a free loopback port; it records each
 * request's raw query and answers /object with a JSON object, /missing with a 404 and any other
 * path with a three-item array. A failed request returns null and posts a network toast, which the
 * tests read after idling the main looper.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

/** Helper's web requests, the size labels and the Session's settings. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read after the request has returned.
     */
    private String lastQuery;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastQuery = exchange.getRequestURI().getRawQuery();
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/object") ? "{\"checksum\":\"abc\",\n\"data\":[]}" : "[1,2,3]").getBytes();
            // The body length is given, so the response carries an exact Content-Length.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static boolean networkToast() {
        String toast = ShadowToast.getTextOfLatestToast();
        // Either network message counts, the error text or the no-network text.
        return toast != null && (toast.equals(RuntimeEnvironment.getApplication().getString(R.string.NETWORK_ERROR_CONTENT))
                || toast.equals(RuntimeEnvironment.getApplication().getString(R.string.NETWORK_NONE_CONTENT)));
    }

    @Test
    public void requestsGiveObjectsArraysOrNullWithTheNetworkToast() throws Exception {
        Helper helper = new Helper(context);
        HashMap<String, String> params = new HashMap<>();
        params.put("title", "a b&c");
        JSONObject object = (JSONObject) helper.getJsonFromWebAPI(base + "/object", params);
        assertEquals("abc", object.getString("checksum"));
        // Parameters are form-encoded, with space as + and & as %26, each pair ends with &, and an
        // empty phpsessionid comes first.
        assertEquals("phpsessionid=&title=a+b%26c&", lastQuery);
        assertEquals(3, ((JSONArray) helper.getJsonFromWebAPI(base + "/array", null)).length());
        // Runs any toast the calls posted; successful calls post none.
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        assertNull(helper.getJsonFromWebAPI(base + "/missing", null));
        idle();
        assertTrue(networkToast());
        ShadowToast.reset();
        // With the server stopped, the connection fails, which also gives null and a toast.
        server.stop(0);
        assertNull(helper.getJsonFromWebAPI(base + "/object", null));
        idle();
        assertTrue(networkToast());
    }

    @Test
    public void sizesReadInMegabytesOrGigabytes() {
        // 1610612736 bytes is 1.5 × 1024³, so "1.5GB"; one byte less than 1024³ is 1023.99… MB,
        // shown as "1023MB", so megabytes are truncated; 1000 bytes gives "0MB".
        assertEquals("1.5GB", Helper.spaceHumanReadable(1610612736L));
        assertEquals("1023MB", Helper.spaceHumanReadable(1024L * 1024 * 1024 - 1));
        assertEquals("0MB", Helper.spaceHumanReadable(1000));
        // StorageOptions follows the same rules: 2³¹ bytes is "2.0GB", and 5 MB plus 10 bytes is
        // "5MB".
        assertEquals("2.0GB", StorageOptions.spaceHumanReadable(2147483648L));
        assertEquals("5MB", StorageOptions.spaceHumanReadable(5L * 1024 * 1024 + 10));
    }

    @Test
    public void theSessionStartsFromTheDefaultsAndLoadReadsWhatSaveWrote() {
        Session session = new Session(context);
        assertEquals(18, session.getFontSize()); // FONT_SIZE_OPTION[DEFAULT_FONT_SIZE_INDEX]
        assertEquals(Session.DEFAULT_SERVER_HOST, session.getServerHost());
        session.setServerHost("http://elsewhere.example");
        session.setFontSize(22);
        session.setUsername("singer");
        session.save();

        // A second Session sees the saved values only after load.
        Session loaded = new Session(context);
        loaded.load();
        assertEquals("http://elsewhere.example", loaded.getServerHost());
        assertEquals(22, loaded.getFontSize());
        assertEquals("singer", loaded.getUsername());
        loaded.clear();
        // A new Helper's session reads what clear left in storage.
        assertEquals("", new Helper(context).getSession().getUsername());
        assertEquals(22, new Helper(context).getSession().getFontSize()); // clear keeps the font
    }
}
