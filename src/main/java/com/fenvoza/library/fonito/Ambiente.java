/*
 * Keeps shared app settings and local file handling. It checks that the four downloaded web assets
 * exist in the app's files directory, saves and reloads a version record as version.json, and
 * hashes strings with MD5. loadVersion and saveVersion share the static jVersion. Every file path
 * here is built from Interface.Context, which must be set before any of these methods run.
 */
package com.fenvoza.library.fonito;

import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

//======================================================================================================
// Classe com configurações comuns
//------------------------------------------------------------------------------------------------------

public class Ambiente {
    /**
     * Built once when Ambiente loads, always from ServerAddress1 rather than ActiveServer; every
     * DownloadFile request goes to this one URL.
     */
    public static final String HTTP_SERVER = Configuracao.ServerAddress1 + Configuracao.ServerApp + "/Update.aspx";
    /**
     * Shared by loadVersion and saveVersion; null means no record was loaded or the file could not
     * be parsed.
     */
    public static JSONObject jVersion = null;
    public static Resources Resource;

    //==================================================================================================
    // Aquivos no sistema do android
    //--------------------------------------------------------------------------------------------------

    public static Boolean existAppFiles() {
        // True only when all four files that DownloadFile writes are present; the first missing
        // one returns false.
        File file = new File(Interface.Context.getFilesDir() + "/" + "skin.css");
        if (!file.exists()) return false;

        file = new File(Interface.Context.getFilesDir() + "/" + "main.css");
        if (!file.exists()) return false;

        file = new File(Interface.Context.getFilesDir() + "/" + "app.min.js");
        if (!file.exists()) return false;

        file = new File(Interface.Context.getFilesDir() + "/" + "page.html");
        if (!file.exists()) return false;


        return true;
    }

    public static void saveVersion() {
        String filePath = Interface.Context.getFilesDir().getPath();
        try {
            // With no record loaded, default asset versions plus the current licence key are
            // written; an existing record keeps its values and only gains a licence entry if it
            // has none.
            if (jVersion == null) {
                jVersion = new JSONObject();
                jVersion.put("js", 9.0);
                jVersion.put("html", 9.0);
                jVersion.put("cssMain", 2.0);
                jVersion.put("cssSkin", 2.0);
                jVersion.put("licence", DetectInOutCall.LicenceKey);
            } else {
                if (!jVersion.has("licence"))
                    jVersion.put("licence", DetectInOutCall.LicenceKey);
            }

            // The whole file is overwritten each time; errors are printed and otherwise ignored.
            FileOutputStream fos = new FileOutputStream(String.format("%s/version.json", filePath));
            fos.write(jVersion.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace();
        } catch (JSONException e) { e.printStackTrace(); }
    }

    public static void loadVersion() {
        int size;
        // Cleared first so a missing file, a read error or invalid JSON all leave jVersion null.
        jVersion = null;
        String filePath = Interface.Context.getFilesDir().getPath() + "/version.json";

        File file = new File(filePath);
        if (!file.exists()) return;

        try {
            FileInputStream fin = new FileInputStream(filePath);
            StringBuffer fileContent = new StringBuffer("");

            byte[] buffer = new byte[1024];

            // Reads in 1024-byte chunks and appends each decoded chunk to one string before
            // parsing.
            while ((size = fin.read(buffer)) != -1) { fileContent.append(new String(buffer, 0, size)); }
            fin.close();

            String json = fileContent.toString();
            jVersion = new JSONObject(json);

        } catch (FileNotFoundException e) { jVersion = null;
        } catch (IOException e) { jVersion = null;
        } catch (JSONException e) { jVersion = null; }
    }

    //==================================================================================================
    // Hash MD5
    //--------------------------------------------------------------------------------------------------

    public static String MD5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing 0x100 forces three hex digits so substring(1,3) keeps two with any
                // leading zero, e.g. byte 0x0A becomes 0x10A, "10a", then "0a"; the result is 32
                // lowercase hex characters, or null if MD5 is unavailable.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) { }
        return null;
    }
}
