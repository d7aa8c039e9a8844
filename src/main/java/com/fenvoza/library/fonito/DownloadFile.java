/*
 * Downloads the web assets the app renders from the update endpoint into the app's files
 * directory, with a progress dialog shown meanwhile. Given two parameters it fetches all four
 * files. Given a single html, js, cssMain or cssSkin it fetches only that one. Each file is
 * requested by its own JSON POST, written line by line, then checked for existence. success()
 * reports whether all four checks passed, and the delegate receives the single-file name or null.
 */
package com.fenvoza.library.fonito;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFile extends AsyncTask<String, String, String> {

    /**
     * Receives onPostExecute's result on the UI thread; when null, no callback is made.
     */
    public AsyncResponse delegate = null;//Call back interface
    public Activity _act;
    // Arquivos para Download:
    private String _app;
    /**
     * Whole reply text with each line prefixed by a newline; reset at the start of every download.
     */
    private String responseContent; //response text or file status from server
    /**
     * JSON body for the next request; each download helper assigns it just before calling
     * download.
     */
    private String postData = "";
    private Boolean _js = false;
    private Boolean _html = false;
    private Boolean _cssMain = false;
    private Boolean _cssSkin = false;
    private Boolean _done = false;
    public Boolean done() { return _done; }
    /**
     * True only when all four files existed after this run's checks, so a single-file run, which
     * resets the other flags, reports false.
     */
    public Boolean success() { return ((_js && _html && _cssMain && _cssSkin)); }
    public String Message;
    public android.view.View ContratoView = null;
    private ProgressDialog pDialog = null;
    /**
     * Needs an Activity; without _act no dialog is shown. A null message keeps the last Message or
     * falls back to the default text.
     */
    private void createProgress(String message) {
        if (_act == null) return;
        if (message != null) Message = message;
        pDialog = new ProgressDialog(_act);
        pDialog.setMessage(Message != null ? Message : "Por favor, aguarde...");
        pDialog.setCancelable(true);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    /**
     * pDialog is cleared only when it was still showing.
     */
    private void dismissProgress() {
        if (pDialog == null) return;
        if (pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog = null;
        }
    }


    //======================================================================================================
    // Download dos Arquivos:
    // params=nome do arquivo, app
    //------------------------------------------------------------------------------------------------------
    // Antes de executar
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        createProgress(null);
    }

    // Atualizar status
    protected void onProgressUpdate(String message) { if (pDialog != null) pDialog.setMessage(message); }

    // Baixar arquivos
    @Override
    protected String doInBackground(String... params) {
        String ret = null;
        // Flags are reset so done() and success() reflect only this run.
        _js = false;
        _html = false;
        _cssMain = false;
        _cssSkin = false;
        _done = false;
        // The app name comes only from a second parameter; in a single-file run it stays unset,
        // and putting a null value into the JSON leaves out the app key.
        if (params.length > 1) _app = params[1];
        // With two parameters params[0] is not read; all four files are fetched in order and the
        // same app name selects the skin.
        if (params.length == 2) {
            // Carregar arquivos.
            downloadHtml();
            downloadJS();
            downloadCssMain();
            downloadCssSkin(params[1]);
            _done = true;
        }
        if (params.length == 1) {
            // ret names the requested file so the delegate knows which one finished; any other
            // name downloads nothing and leaves done false and ret null.
            if (params[0].equals("html")) { ret = params[0]; downloadHtml(); _done = true; }
            if (params[0].equals("js")) { ret = params[0]; downloadJS(); _done = true; }
            if (params[0].equals("cssMain")) { ret = params[0]; downloadCssMain(); _done = true; }
            if (params[0].equals("cssSkin")) { ret = params[0]; downloadCssSkin(_app); _done = true; }
        }
        return ret;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The progress dialog closes before the delegate runs.
        dismissProgress();
        if (delegate!=null) delegate.processFinish(result);
    }

    private void download(String filename) {
        try {
            // Every file comes from the same endpoint; only the POST body chooses which.
            java.net.URL url = new java.net.URL(Ambiente.HTTP_SERVER);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            // With a body the request becomes a POST, and the body is written before the response
            // code is read.
            if (postData != "") {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(postData.getBytes());
                os.close();
            }
            FileOutputStream fos = null;
            java.io.BufferedReader reader = null;
            responseContent = "";
            // Only a 200 reply opens the target file; any other status leaves an existing copy
            // untouched.
            if (conn.getResponseCode() == 200) {
                reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                if (filename != null) {
                    String filePath = Interface.Context.getFilesDir().getPath();
                    fos = new FileOutputStream(String.format("%s/%s", filePath, filename));
                }

                String line;
                // readLine strips line endings, so each line is written back with CRLF, e.g. a
                // reply "a\nb" is stored as "a\r\nb\r\n".
                while ((line = reader.readLine()) != null) {
                    responseContent += "\n" + line;
                    if (filename != null)
                        fos.write(String.format("%s\r\n", line).getBytes());
                }
                if (filename != null) {
                    fos.flush();
                    fos.close();
                }
            }
            conn.disconnect();
        } catch (java.io.FileNotFoundException e) {
            // Errors are only printed; callers learn of failure through the file-existence checks.
            e.printStackTrace();
        } catch (java.net.MalformedURLException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Download do html
    //--------------------------------------------------------------------------------------------------
    private void downloadHtml () {
        JSONObject j = new JSONObject();
        try {
            j.put("file", "html");
            j.put("app", _app);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postData = j.toString();
        download("page.html");

        File file = new File(Interface.Context.getFilesDir() + "/" + "page.html");
        // The flag only checks existence, so a copy left from an earlier download also counts as
        // present.
        _html = file.exists();
    }

    //--------------------------------------------------------------------------------------------------
    // Download do js
    //--------------------------------------------------------------------------------------------------
    private void downloadJS () {
        JSONObject j = new JSONObject();
        try {
            j.put("file", "js");
            j.put("app", _app);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postData = j.toString();
        download("app.min.js");

        File file = new File(Interface.Context.getFilesDir() + "/" + "app.min.js");
        _js = file.exists();

    }

    //--------------------------------------------------------------------------------------------------
    // Download do Css principal
    //--------------------------------------------------------------------------------------------------
    private void downloadCssMain () {
        // The main stylesheet request carries no app name.
        JSONObject j = new JSONObject();
        try {
            j.put("file", "cssMain");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postData = j.toString();
        download("main.css");
        File file = new File(Interface.Context.getFilesDir() + "/" + "main.css");
        _cssMain = file.exists();
    }


    //--------------------------------------------------------------------------------------------------
    // Download do Css do Tema selecionado
    //--------------------------------------------------------------------------------------------------
    private void downloadCssSkin (String app) {
        JSONObject j = new JSONObject();
        try {
            j.put("file", "cssSkin");
            j.put("app", app); //nome do skin
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postData = j.toString();
        download("skin.css");
        File file = new File(Interface.Context.getFilesDir() + "/" + "skin.css");
        _cssSkin = file.exists();
    }


}
