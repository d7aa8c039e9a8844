/*
 * Checks startup against the Backend. A first start downloads the page and its scripts and styles
 * into the app's files directory, stores a licence key in version.json and registers the device on
 * the server. A second start with unchanged versions downloads nothing. A missing file, an
 * unreachable server or a server error shows the bundled error page; the error page's reconnect
 * retries the download.
 */
package com.fenvoza.gcfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenvoza.library.fonito.DetectInOutCall;
import com.fenvoza.library.fonito.DownloadFile;
import com.fenvoza.library.fonito.Interface;
import com.fenvoza.library.fonito.WebAppInterface;

import backend.Backend;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppHarness {

    @Test
    public void firstStartDownloadsTheAppAndASecondStartWithTheSameVersionsDoesNot() throws Exception {
        start(null);
        assertEquals(page(), url());
        File files = Interface.Context.getFilesDir();
        for (String name : new String[]{"page.html", "app.min.js", "main.css", "skin.css"}) {
            assertTrue(name, new File(files, name).length() > 0);
        }
        // The skin is stored as skin.css whatever name it has on the server, and it carries this
        // app's colour.
        assertTrue(Files.readString(new File(files, "skin.css").toPath()).contains("#1B5E20"));
        String key = new JSONObject(Files.readString(new File(files, "version.json").toPath())).getString("licence");
        assertEquals(DetectInOutCall.LicenceKey, key);
        // The server's devices.json holding the same key shows that the first start registered the
        // device.
        assertTrue(Files.readString(new File(state, "devices.json").toPath()).contains(key));

        // Overwriting page.html shows that the second start leaves the file in place when the
        // versions are unchanged.
        Files.writeString(new File(files, "page.html").toPath(), "kept");
        newProcess();
        start(null);
        assertEquals(page(), url());
        assertEquals("kept", Files.readString(new File(files, "page.html").toPath()));

        // A direct DownloadFile call for "html" fetches page.html alone, whatever the versions
        // say; done reports that it finished.
        DownloadFile single = new DownloadFile();
        single.execute("html");
        settle();
        assertTrue(single.done());
        assertTrue(Files.readString(new File(files, "page.html").toPath()).contains("pgMain"));
    }

    @Test
    public void theErrorPagesReconnectDownloadsAgainAfterAFailedDownload() throws Exception {
        // The data directory is copied without skin-gcfone.css, so one of the downloads fails.
        File data = Files.createTempDirectory(state.toPath(), "data").toFile();
        for (String name : new String[]{"versions.json", "page.html", "app.min.js", "main.css"}) {
            Files.copy(new File("stubs/backend/data", name).toPath(), new File(data, name).toPath());
        }
        Backend withoutSkin = new Backend(0, data, state);
        try {
            useProxyPort(withoutSkin.port());
            start(null);
            assertEquals("file:///android_asset/error.htm", url());

            // Once the missing file exists, reconnect downloads again and the page loads.
            Files.copy(new File("stubs/backend/data/skin-gcfone.css").toPath(), new File(data, "skin-gcfone.css").toPath());
            ((WebAppInterface) shadowOf(Interface.mWebView).getJavascriptInterface("IFonito")).reconnect();
            settle();
            assertEquals(page(), url());
        } finally {
            withoutSkin.stop();
        }
    }

    @Test
    public void startWithoutServerOrWithAnErrorShowsTheErrorPage() throws Exception {
        int closed;
        // The socket is closed at once, so nothing listens on that port and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        useProxyPort(closed);
        start(null);
        assertEquals("file:///android_asset/error.htm", url());

        // This server answers every path with status 200 and an error object, so the failure comes
        // from the body and not the status. The app shows the page and the error's text in an
        // alert.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] answer = "{\"error\": \"Aparelho bloqueado\"}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        refusing.start();
        try {
            newProcess();
            useProxyPort(refusing.getAddress().getPort());
            start(null);
            assertEquals("file:///android_asset/error.htm", url());
            assertEquals("Aparelho bloqueado", String.valueOf(alertText()));
        } finally {
            refusing.stop(0);
        }
    }
}
