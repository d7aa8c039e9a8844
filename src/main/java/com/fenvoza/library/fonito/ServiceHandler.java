/*
 * Sends one HTTP request and returns the whole response body as text, decoded as UTF-8. A method
 * value of 2 sends the params string as a JSON POST body; any other value sends no body. Any
 * failure ends in an empty string, so a caller cannot tell a failed call from an empty answer.
 */
package com.fenvoza.library.fonito;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//======================================================================================================
// Chamada aos serviços do servidor: method 2 envia o corpo por POST; devolve o texto da resposta
//------------------------------------------------------------------------------------------------------

public class ServiceHandler {

    public String makeServiceCall(String url, int method, String params) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // With no setRequestMethod call, HttpURLConnection uses GET.
            if (method == 2) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes("UTF-8"));
                os.close();
            }
            StringBuilder response = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            // readLine drops each line's own terminator, so every line, the last one included,
            // ends in a single '\n' whatever the server sent.
            while ((line = reader.readLine()) != null) { response.append(line).append('\n'); }
            reader.close();
            conn.disconnect();
            return response.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
