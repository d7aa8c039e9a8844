/*
 * Posts a JSON body to a service URL in the background and acts on the reply on the UI thread. A
 * reply with device_key stores it as the licence and at once requests caller data. A reply with
 * callid stores that object as the subscriber and shows the caller overlay.
 */
package com.fenvoza.library.fonito;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BinaJson extends AsyncTask<String, Void, Void> {

    protected String jsonContent;

    //==============================================================================================
    // Processo
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        jsonContent = "";
    }

    @Override
    protected Void doInBackground(String... params) {
        ServiceHandler sh = new ServiceHandler();
        // params[0] is the URL and params[1] the request body.
        jsonContent = sh.makeServiceCall(params[0], 2, params[1]);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // An unparsable reply, including an empty one, clears the subscriber so a later ringing
        // event can start a new lookup.
        try {
            JSONObject jsonObject = new JSONObject(jsonContent);

            if (jsonObject.has("device_key")) {
                try {
                    DetectInOutCall.LicenceKey = jsonObject.getString("device_key");
                    DetectInOutCall.requestCallID();
                } catch (JSONException e) { DetectInOutCall.LicenceKey = ""; }
            } else if (jsonObject.has("callid")) {
                DetectInOutCall.Assinante = jsonObject.getJSONObject("callid");
                DetectInOutCall.showBina();
            }
        } catch (JSONException e) { DetectInOutCall.Assinante = null; }
    }

}
