/*
 * Base for the app tests. Each test class gets its own Backend, serving files from a data
 * directory and writing what it records into a fresh state directory. Before each test the JVM's
 * HTTP proxy points at that Backend and the app's static fields are reset. The static helpers
 * start the activity, drain pending work and read back the WebView's last URL or the open alert.
 */
package com.fenvoza.gcfone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.fenvoza.library.fonito.Configuracao;
import com.fenvoza.library.fonito.DetectInOutCall;
import com.fenvoza.library.fonito.Interface;

import backend.Backend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The app as a phone runs it, against the backend stand-in reached through the JVM's proxy setting
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Shared by every test in the class; port 0 lets the Backend pick its port, which port() then
     * reports.
     */
    static Backend backend;
    static File state;

    @BeforeClass
    public static void startBackend() throws IOException {
        // The directory sits under target, and tests read the Backend's logs, such as calls.log
        // and devices.json, from it.
        state = Files.createTempDirectory(new File("target").toPath(), "backend").toFile();
        backend = new Backend(0, new File("stubs/backend/data"), state);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    // A new process: Robolectric keeps the app's static fields from test to test
    @Before
    public void newProcess() {
        // Done first, so that any request the app sends afterwards goes to this class's Backend.
        useProxyPort(backend.port());
        StartApp.hostBackgroundWork();
        Interface.Processo = null;
        Interface.showNotification = false;
        DetectInOutCall.LicenceKey = "";
        DetectInOutCall.Assinante = null;
        DetectInOutCall.Dialog = null;
        // Tests that change the server or the coordinates would otherwise carry those values into
        // the next test.
        Configuracao.ActiveServer = Configuracao.ServerAddress1;
        Configuracao.Latitude = 0.0;
        Configuracao.Longitude = 0.0;
    }

    static void useProxyPort(int port) {
        // These properties apply to plain http URLs only, so the app's http requests reach the
        // local port whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static MainActivity start(Intent intent) {
        return StartApp.launch(intent, () -> { });
    }

    static void settle() {
        StartApp.settle(() -> { });
    }

    /**
     * Includes javascript: URLs, so menu and bridge actions can be checked through the script they
     * load.
     */
    static String url() {
        return shadowOf(Interface.mWebView).getLastLoadedUrl();
    }

    static String page() {
        return "file://" + Interface.Context.getFilesDir().getPath() + "/page.html";
    }

    static CharSequence alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null both when no alert was ever shown and when the latest alert has been
        // dismissed.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : null;
    }
}
