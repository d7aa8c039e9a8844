/*
 * Drives the started activity through its options menu, the back key, the JavaScript bridge
 * registered as "IFonito" and the WebView client. Most actions are checked by the javascript: or
 * file URL they leave as the WebView's last load. Actions that leave the app are checked through
 * the Intent they start. Several cases reuse the app's static state, such as the licence key and
 * Interface.Processo, within one test. settle runs after each action so that loads queued on the
 * looper or in background work have happened before any assertion.
 */
package com.fenvoza.gcfone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.fenvoza.library.fonito.DetectInOutCall;
import com.fenvoza.library.fonito.Interface;
import com.fenvoza.library.fonito.R;
import com.fenvoza.library.fonito.WebAppInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MenuBackBridgeTest extends AppHarness {
    private MainActivity activity;
    private WebAppInterface bridge;

    @Before
    public void started() {
        activity = start(null);
        // The bridge object the page reaches as IFonito, taken straight from the WebView, so its
        // methods are called here without any JavaScript.
        bridge = (WebAppInterface) shadowOf(Interface.mWebView).getJavascriptInterface("IFonito");
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Some intents are started through the application context and others through the
        // activity, so both queues are checked in that order.
        return intent != null ? intent : shadowOf(activity).getNextStartedActivity();
    }

    private void select(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Menu handlers can post work or load pages later, so the looper is drained before the URL
        // is read.
        settle();
    }

    @Test
    public void optionsMenuRunsThePagesFunctionsAndReconnectsWithoutAKey() {
        activity.onCreateOptionsMenu(new RoboMenu(activity));
        // Building the menu also asks for location, phone and contacts permissions, in this order,
        // in one request.
        assertEquals(7, Interface.Menu.size());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        select(R.id.action_menu);
        assertEquals("javascript:$('#nav-panel').panel('open')", url());
        select(R.id.action_settings);
        assertEquals("javascript:goToPage('pgConfig')", url());
        select(R.id.action_changed);
        assertEquals("javascript:goToPage('pgCities')", url());
        select(R.id.action_changed1);
        assertEquals("javascript:goToPage('pgCities')", url());
        select(R.id.action_about);
        assertEquals("javascript:goToPage('pgAbout')", url());
        select(R.id.action_bina);
        // This item asks for overlay permission through system settings for this package and waits
        // for a result, so it appears as a started-for-result intent.
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.fenvoza.gcfone", overlay.getDataString());

        // With the key cleared, a menu item restarts the app instead of running its script:
        // start.htm loads at once, and settling brings back the downloaded page.
        DetectInOutCall.LicenceKey = "";
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals("file:///android_asset/start.htm", url());
        settle();
        assertEquals(page(), url());
    }

    private void back(String url, String expected) {
        Interface.mWebView.loadUrl(url);
        settle();
        // A full down and up pair is sent because a back press is only complete on the key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(url, expected, url());
        // On every page back is handled inside the app; the activity never finishes itself.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackAsEachPageNeeds() {
        back(page() + "#pgRating", "javascript:goToPage('pgDetails')");
        back(page() + "#pgReport", "javascript:goToPage('pgDetails')");
        back(page() + "#pgOpenNow", "javascript:$('#btnBackAA')[0].click()");
        back(page() + "#pgDetails", "javascript:$(\"#pgDetails a[data-icon='back']\")[0].click();");
        back(page() + "#pgFolder", "javascript:$(\"#pgFolder a[data-icon='back']\")[0].click();");
        // Each of these pages returns straight to the main page; the second argument of goToPage
        // is true in every case.
        for (String main : new String[]{"#pgAbout", "#pgConfig", "#pgCities", "#pgListFolders", "#pgResult", "#pgNotification", "#pgAboutCity"}) {
            back(page() + main, "javascript:goToPage('pgMain', true)");
        }
        // For any other hash page with history, back calls the WebView's goBack exactly once and
        // loads no new URL.
        shadowOf(Interface.mWebView).setCanGoBack(true);
        back(page() + "#pgOther", page() + "#pgOther");
        assertEquals(1, shadowOf(Interface.mWebView).getGoBackInvocations());
        // A page outside the app returns to the downloaded page.
        back("http://www.example.com/", page());

        // On the main page itself back sends the user to the home screen instead of closing the
        // activity.
        back(page(), page());
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void telCallsTheCarrierNumberAndLogsItOrOffersAChoiceOrExplains() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The carrier prefix o=21 and the number's digits build the dialled number: "(11)
        // 3322-4455" gives 1133224455, and "0" + "21" + 1133224455 gives 0211133224455. The call
        // is logged on the server with partner 2 and the ad id 7.
        bridge.callProtocol("tel", "{\"o\":21,\"p\":\"(11) 3322-4455\",\"id\":7}");
        settle();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0211133224455", call.getDataString());
        assertTrue(Files.readString(new File(state, "calls.log").toPath()).contains("partner=2 phone=0211133224455 ad=7"));

        // A comma-separated list opens a choice dialog; item 1 is the 0800 number, dialled as
        // 08007250100 without the carrier prefix.
        bridge.callProtocol("tel", "{\"o\":21,\"p\":\"(11) 3322-4455,(0800) 725-0100\"}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals("tel:08007250100", nextStarted().getDataString());

        // Without CALL_PHONE the call is not placed, and an alert explains why.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        bridge.callProtocol("tel", "{\"o\":21,\"p\":\"(11) 3322-4455\"}");
        assertEquals("Você não deu permissão para que o Aplicativo realize chamadas.", String.valueOf(alertText()));
    }

    private String opened(String protocol, String data) {
        bridge.callProtocol(protocol, data);
        Intent intent = nextStarted();
        // A share chooser wraps the real intent, so its text is read from EXTRA_INTENT; every
        // other protocol is checked by its data URI.
        return intent.getAction() + " " + (Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT) : intent.getDataString());
    }

    @Test
    public void otherProtocolsOpenTheirApps() {
        // Registers an activity for geo VIEW intents, so that the map intent resolves to an
        // installed app and can be started.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, geo);

        assertEquals("android.intent.action.VIEW http://www.example.com", opened("http", "www.example.com"));
        assertEquals("android.intent.action.SENDTO mailto:loja@example.com", opened("mail", "loja@example.com"));
        // The description goes into the label percent-encoded, so "Loja 1" becomes Loja%201, and
        // zoom is fixed at 16.
        assertEquals("android.intent.action.VIEW geo:-23.5,-46.6?q=-23.5,-46.6(Loja%201)&z=16",
                opened("map", "{\"lat\":-23.5,\"lng\":-46.6,\"dsc\":\"Loja 1\"}"));
        assertEquals("android.intent.action.VIEW https://m.facebook.com/profile.php?id=123", opened("face", "fb://profile/123"));
        assertEquals("android.intent.action.CHOOSER Baixe o GC Fone", opened("shareApp", "Baixe o GC Fone"));
        assertEquals("android.intent.action.VIEW http://www.instagram.com/gcfone", opened("instagram", "gcfone"));
        assertEquals("android.intent.action.VIEW http://m.youtube.com.br/watch?v=abc&rel=0&autoplay=1", opened("youtube", "abc"));

        // While the messaging package is missing, the bridge only shows an alert.
        bridge.callProtocol("whats", "11999998888#Loja");
        assertEquals("WhatsApp parece não estar instalado.", String.valueOf(alertText()));
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        // Relies on the earlier whats call having left Interface.Processo set. createContact
        // starts an activity for a result, and feeding back result code 0 lets the flow continue
        // to the message.
        Interface.Processo.createContact();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);
        Intent whats = nextStarted();
        assertEquals("com.whatsapp", whats.getPackage());
        // The number gets the 55 country prefix, and the message carries a fixed greeting.
        assertEquals("https://api.whatsapp.com/send?phone=5511999998888&text=Olá, te encontrei no GC Fone", whats.getDataString());
    }

    @Test
    public void bridgeAnswersThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.5);
        location.setLongitude(-46.6);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Request code 1 with a granted location permission lets the app read the last known GPS
        // fix shown above.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("{\"lat\":-23.5,\"lng\":-46.6}", bridge.getLatLng());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row lists the network type, the mobile subtype, then whether isWifi and
        // isFastConnection should be true. EDGE is slow and LTE fast, as Connectivity decides.
        int[][] networks = {{ConnectivityManager.TYPE_WIFI, 0, 1, 1}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 0, 0},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 0, 1}};
        for (int[] network : networks) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    network[0], network[1], true, NetworkInfo.State.CONNECTED));
            assertEquals(network[2] == 1, bridge.isWifi());
            assertEquals(network[3] == 1, bridge.isFastConnection());
        }

        // The bridge hands the page the same key that startup stored.
        assertEquals(DetectInOutCall.LicenceKey, bridge.getLicenceKey());
        assertFalse(bridge.getLicenceKey().isEmpty());
        assertEquals(2, bridge.getPartnerID());
        assertEquals("{\"Version\":1,\"Build\":1}", bridge.getAppInfo());
        assertEquals(null, bridge.getNotification());
        bridge.showDialogMessage("Olá");
        assertEquals("Olá", String.valueOf(alertText()));
        // reconnect reloads start.htm at once, and settling brings the downloaded page back.
        bridge.reconnect();
        assertEquals("file:///android_asset/start.htm", url());
        settle();
        assertEquals(page(), url());
    }

    @Test
    public void linksLeaveTheAppAndFailedPagesShowTheErrorPage() {
        WebViewClient client = shadowOf(Interface.mWebView).getWebViewClient();
        // An outside link is taken out of the WebView and opened with a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(Interface.mWebView, "https://www.example.com/"));
        assertEquals("https://www.example.com/", nextStarted().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(Interface.mWebView, page()));
        // A failed load replaces the page with the bundled error page.
        client.onReceivedError(Interface.mWebView, WebViewClient.ERROR_HOST_LOOKUP, "falhou", page());
        assertEquals("file:///android_asset/error.htm", url());
    }
}
