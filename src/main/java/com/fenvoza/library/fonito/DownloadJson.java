/*
 * Posts a request to a service URL in the background and hands the raw reply to Processo. It first
 * clears Processo.JSONResult and shows Interface.ProgressDialog if one is set. Afterwards Processo
 * parses the result, Interface.Processo shows it, and the shared dialog is dismissed and cleared.
 */
package com.fenvoza.library.fonito;

import android.os.AsyncTask;

public class DownloadJson extends AsyncTask<String, Void, Void> {

    //==============================================================================================
    // Processo
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Processo.JSONResult = "";
        if (Interface.ProgressDialog != null) Interface.ProgressDialog.show();
    }

    @Override
    protected Void doInBackground(String... params) {
        // Without a connection a fixed JSON error is stored in place of a server reply, so the
        // same processing path still runs.
        if (!SystemInfo.hasInternetConnection(Interface.Processo.Activity)) {
            Processo.JSONResult = "{\"response\": \"Sem conexão de dados\"}";
        } else {
            ServiceHandler sh = new ServiceHandler();
            Processo.JSONResult = sh.makeServiceCall(params[0], 2, params[1]);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Processo.processJSONResult();
        Interface.Processo.showResults();
        if (Interface.ProgressDialog != null) {
            Interface.ProgressDialog.dismiss();
            Interface.ProgressDialog = null;
        }
    }

}
