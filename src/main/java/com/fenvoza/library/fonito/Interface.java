/*
 * Shared static state linking native code with the WebView: the web view, context, current
 * Processo, progress dialog and caller-ID fields. It passes stored push payloads into the page as
 * a setPush JavaScript call. It also points the app at a server or starts authentication through
 * DownloadJson, copies the cached GPS fix into Configuracao, and checks whether the calling number
 * is already a contact. Context, mWebView and Processo must be set before these methods run.
 */
package com.fenvoza.library.fonito;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Interface {

    public static Menu Menu;
    public static WebView mWebView;
    public static Context Context;
    public static ProgressDialog ProgressDialog;
    public static Boolean setServer = false;
    public static double AppVersion;
    public static int AppBuildVersion;
    public static Processo Processo;
    /**
     * Set true when a push arrives and false once loadNotification passes it to the page.
     */
    public static Boolean showNotification = false;

    // Notification CallID
    public static String PhoneName = "";
    /**
     * Number used for the contact lookup, filled by DetectInOutCall.requestCallID.
     */
    public static String PhoneNumber = "";
    public static AppCustom AppConfig;

    //==================================================================================================
    // HTML
    //--------------------------------------------------------------------------------------------------

    public static Boolean loadNotification() {
        // A pending payload is consumed either way: valid JSON goes to setPush, anything else is
        // discarded and false is returned.
        if (Processo.PushNotification != null && Processo.PushNotification != "") {
            String argument = pushArgument(Processo.PushNotification);
            if (argument == null) {
                Processo.PushNotification = null;
                return false;
            }
            // The payload is placed directly in the javascript: URL as an object or array literal.
            String call=String.format(Locale.getDefault(), "javascript:setPush(%s)", argument);
            mWebView.loadUrl(call);
            showNotification = false;
            Processo.PushNotification = null;
            return true;
        }
        return false;
    }

    private static String pushArgument(String json) {
        try {
            // Only a JSON object or array is accepted; a bare string, a number or invalid text
            // yields null. Each % becomes %25 so it reaches the page unchanged after URL decoding,
            // e.g. {"p":"50%"} becomes {"p":"50%25"}.
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray)
                return value.toString().replace("%", "%25");
        } catch (JSONException e) { }
        return null;
    }

    //==============================================================================================
    // SERVIDOR
    //----------------------------------------------------------------------------------------------

    public static void getServer(String ActiveServer) {
        // This does not rebuild the Configuracao service URLs, which were fixed when that class
        // loaded; only this connect request uses the new server.
        Configuracao.ActiveServer = ActiveServer;
        new DownloadJson().execute(ActiveServer + Configuracao.ServerApp + "/connect.aspx", "");
        mWebView.loadUrl("file:///android_asset/start.htm");
    }

    //==============================================================================================
    // Conectar com o servidor
    //----------------------------------------------------------------------------------------------

    public static void connectToServer() {
        mWebView.loadUrl("file:///android_asset/start.htm");
        Interface.setServer = true;
        // Device info is posted to the auth service, and DownloadJson then passes the reply to
        // Processo.
        new DownloadJson().execute(Configuracao.AuthService, SystemInfo.getDeviceInfo(Processo.Activity));
    }

    //==============================================================================================
    // GPS
    //----------------------------------------------------------------------------------------------

    public static void getGPS() {
        try {
            LocationManager locationManager = (LocationManager) Interface.Context.getSystemService(Context.LOCATION_SERVICE);
            // Needs fine-location permission; only the cached GPS fix is read, and with no
            // permission or no fix the stored coordinates stay unchanged.
            if (ContextCompat.checkSelfPermission(Processo.Activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocation != null) {
                    Configuracao.Latitude = lastLocation.getLatitude();
                    Configuracao.Longitude = lastLocation.getLongitude();
                }
            }
        } catch (Exception e) {
        }
    }

    //==============================================================================================
    // Notification CallID
    //----------------------------------------------------------------------------------------------

    public static Boolean contactExists(Context context) {
        // Without contacts permission the number is treated as known, so DetectInOutCall skips the
        // server lookup.
        if (!Processo.canAccessContacts()) return true;
        // number is the phone number
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(PhoneNumber));
        // PhoneLookup matches the number against stored numbers; any returned row means a contact
        // exists.
        Cursor cur = context.getContentResolver().query(lookupUri,
                new String[]{
                        ContactsContract.PhoneLookup.NUMBER,
                        ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null);
        try {
            if (cur != null && cur.getCount() > 0) {
                if (cur.moveToFirst()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception ex) {

        } finally {
            // Query errors fall through to false; the cursor is closed whichever way the try block
            // exits.
            if (cur != null) {
                cur.close();
            }
        }
        return false;
    }
}
