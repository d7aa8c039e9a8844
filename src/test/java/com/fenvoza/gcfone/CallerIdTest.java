/*
 * Checks the incoming-call overlay, driven by phone-state broadcasts. The phone's contacts are
 * faked by a provider holding one saved number, and overlays are allowed. Each broadcast is
 * followed by settling the looper and background work, so the lookup and the dialog have finished
 * before the assertions run. A known subscriber's number shows a dialog that closes after a
 * timeout, on its close button, or when the call is answered. Unknown numbers, saved contacts and
 * a missing overlay permission show nothing.
 */
package com.fenvoza.gcfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenvoza.library.fonito.DetectInOutCall;
import com.fenvoza.library.fonito.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

public class CallerIdTest extends AppHarness {

    // The phone's contacts: one saved number
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with the caller's projection; addRow then needs exactly two columns in
         * it, or MatrixCursor throws.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The test below expects "+552132109876" to count as saved, so the number the app
            // looks up must end in this segment without the "+55".
            if (uri.getLastPathSegment().equals("2132109876")) cursor.addRow(new Object[]{"2132109876", "Farmácia"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // The app was started once: the key stays in version.json
    @Before
    public void startedOnce() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ShadowSettings.setCanDrawOverlays(true);
        start(null);
        // Clears the in-memory key after start, so the caller-id path cannot lean on the value the
        // activity set in this process.
        DetectInOutCall.LicenceKey = "";
    }

    private static void phoneState(String state, String number) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Settling runs the receiver and whatever work it queues, so the dialog state is final
        // when this returns.
        settle();
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null once the latest dialog is dismissed, which is how the tests detect closing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void ringingFromASubscriberShowsNameAndCityUntilClosedTimedOutOrEnded() {
        // Android 9 and later first report the ringing without the number
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+551133224455");
        Dialog dialog = shownDialog();
        // The overlay window type lets the dialog appear above other apps while the phone rings.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        assertEquals("Pizzaria Bella Napoli\r\n\r\nSão Paulo/SP",
                ((TextView) dialog.findViewById(R.id.incomingcall_info)).getText().toString());
        // Eight seconds of looper time is enough for the dialog's timeout to close it without any
        // user action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(dialog.isShowing());

        // An idle state between calls ends the previous call, so the next ringing counts as a new
        // call.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+551133224455");
        shownDialog().findViewById(R.id.binaBtnClose).performClick();
        assertNull(shownDialog());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+551133224455");
        assertTrue(shownDialog() != null);
        // Going off-hook, as when the call is answered, closes the dialog as well.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertNull(shownDialog());
    }

    @Test
    public void noDialogForUnknownOrSavedNumbersOrWithoutOverlayPermission() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+551199990000");
        assertNull(shownDialog());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // Saved contacts are skipped, so no dialog appears even for a number the server might
        // know.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+552132109876");
        assertNull(shownDialog());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // Without overlay permission the known subscriber's number gets no dialog either.
        ShadowSettings.setCanDrawOverlays(false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+551133224455");
        assertNull(shownDialog());
    }
}
