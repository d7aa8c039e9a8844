/*
 * Shows a caller-ID overlay while the phone rings. On a ringing broadcast with a number it marks a
 * lookup as in progress and obtains a licence key from memory, from version.json, or from the auth
 * service via BinaJson. requestCallID then posts the number to the Bina service; BinaJson's reply
 * fills Assinante and calls showBina. showBina opens an overlay dialog that closes on its button,
 * after eight seconds, or when the phone state changes. All state is static and shared with
 * BinaJson.
 */
package com.fenvoza.library.fonito;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DetectInOutCall extends BroadcastReceiver {

    /**
     * Set on each onReceive; requestCallID and showBina read it, so they depend on a broadcast
     * having arrived first.
     */
    public static Context context;
    /**
     * Non-null while the overlay is open; showBina refuses to open a second one.
     */
    public static Dialog Dialog;
    public static String LicenceKey = "";
    public static String IncomingNumber;
    public static String CallNumber;
    public static String JsonResult = "";
    public static int IDAnuncio;
    /**
     * Subscriber data for the current call: an empty object means a lookup is running, null means
     * idle.
     */
    public static JSONObject Assinante;
    public static Boolean registerAnswer = false;

    //==============================================================================================
    // Processo
    //----------------------------------------------------------------------------------------------

    private Boolean canShowBINA() {
        // Settings.canDrawOverlays exists only from Android 6 (API 23); earlier versions return
        // true here.
        Boolean b = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { b = Settings.canDrawOverlays(context); }
        return b;
    }

    public static void requestCallID() {
        // Numbers of 11 or more characters drop their first three for the contact lookup, e.g.
        // 01199998888 becomes 99998888; the server still receives the full IncomingNumber.
        if (IncomingNumber.length() >= 11) { Interface.PhoneNumber = IncomingNumber.substring(3); } else { Interface.PhoneNumber = IncomingNumber; }
        Interface.PhoneName = "";
        // A number found in contacts, or missing contacts permission, ends here with no server
        // request, so Assinante stays the empty placeholder until the phone leaves ringing.
        if (Interface.contactExists(context)) return;

        BinaJson binaJson = new BinaJson();
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("pkg.name", context.getPackageName());
            jsonRequest.put("key", LicenceKey);
            jsonRequest.put("callid", IncomingNumber);
            // Posts the package name, licence key and full incoming number to the Bina service.
            binaJson.execute(Configuracao.BinaService, String.format(Locale.getDefault(), jsonRequest.toString()));
        } catch (JSONException e) { }
    }


    public static void showBina() {
        if (Assinante == null) return;
        if (Dialog != null) return;
        // Only a reply with an nm field opens the dialog; the empty in-progress object never does.
        if (!Assinante.has("nm")) return;

        Dialog = new Dialog(context);
        Dialog.setTitle(context.getResources().getString(R.string.app_name));
        // Android 8 and later require TYPE_APPLICATION_OVERLAY for app overlays, so the older
        // system overlay type is used only below it.
        Dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        Dialog.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        Dialog.setContentView(R.layout.layout_incoming_call);

        try {
            final ImageButton BinaBtnClose = Dialog.findViewById(R.id.binaBtnClose);
            BinaBtnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Dialog != null) { Dialog.dismiss(); Dialog = null; }
                }
            });

            TextView IncomingCallInfo = Dialog.findViewById(R.id.incomingcall_info);
            // Shows nm, a blank line, then c and u joined by a slash; a missing key throws and the
            // dialog is shown without this text.
            IncomingCallInfo.setText(Assinante.getString("nm") + "\r\n\r\n" + Assinante.getString("c") + "/" + Assinante.getString("u"));

            Dialog.show();
            // Auto-closes after 8000 ms; the null check avoids a second dismiss when the button or
            // a state change already closed it.
            CountDownTimer countDownTimer = new CountDownTimer(8000, 1000) {
                public void onTick(long millisUntilFinished) { }
                public void onFinish() {
                    if (Dialog != null) { Dialog.dismiss(); Dialog = null; }
                }
            };
            countDownTimer.start();
        } catch (JSONException e) {
            e.printStackTrace();
            Dialog.show();
        }
    }

    @Override
    public void onReceive(Context pContext, Intent intent) {
        context = pContext;
        // Without overlay permission no lookup is made at all.
        if (!canShowBINA()) return;

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            // Needs an idle lookup and a number; the placeholder set next makes later ringing
            // broadcasts for the same call skip this block.
            if (Assinante == null && intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) != null) {
                IncomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                try {
                    Assinante = new JSONObject();// apenas para sinalizar que está processando...
                    if (LicenceKey.isEmpty()) {
                        // Ambiente.loadVersion builds its path from Interface.Context, so it is
                        // set from this receiver's context first.
                        Interface.Context = context;
                        Ambiente.loadVersion();
                        if (Ambiente.jVersion.getString("licence") != null)
                            LicenceKey = Ambiente.jVersion.getString("licence");
                        // With no stored licence the auth service is asked first; BinaJson then
                        // stores the returned device_key and calls requestCallID itself.
                        if (LicenceKey.isEmpty()) {
                            BinaJson binaJson = new BinaJson();
                            binaJson.execute(Configuracao.AuthService, String.format(Locale.getDefault(), SystemInfo.getDeviceInfo(context)));
                        } else {
                            requestCallID();
                        }
                    } else {
                        requestCallID();
                    }
                } catch (Exception e) {
                    // Any exception is printed; Assinante stays the placeholder until the phone
                    // state changes.
                    e.printStackTrace();
                }
            }
        } else {
            // Any state other than ringing resets the lookup and closes the overlay, so the next
            // ringing starts fresh.
            Assinante = null;
            if (Dialog != null) {
                Dialog.dismiss();
                Dialog = null;
            }
        }
    }
}
