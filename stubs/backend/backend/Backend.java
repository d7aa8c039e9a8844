// Stand-in for the app's backend (/Apps4/*.aspx), which can't be had here: a small HTTP server that does
// the real work from the files in its data folder and keeps what it registers in a state folder.
// The app reaches it through the JVM's proxy setting (http.proxyHost/http.proxyPort), its address unchanged.
// Run: mvn -q test-compile exec:java (README) [port] [data folder] [state folder]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    private static final String[][] FILES = {
            {"html", "page.html"}, {"js", "app.min.js"}, {"cssMain", "main.css"}, {"cssSkin", "skin-%s.css"}};

    private final File data;
    private final File devices;
    private final File calls;
    private final HttpServer server;

    public Backend(int port, File data, File state) throws IOException {
        this.data = data;
        state.mkdirs();
        devices = new File(state, "devices.json");
        calls = new File(state, "calls.log");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Apps4/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/backend/data"),
                new File(args.length > 2 ? args[2] : "target/backend-state"));
        System.out.println("Backend on 127.0.0.1:" + backend.port() + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + backend.port() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String service = exchange.getRequestURI().getPath().substring("/Apps4/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + service + " " + body);
        int status = 200;
        byte[] answer;
        try {
            JSONObject request = body.isBlank() ? new JSONObject() : new JSONObject(body);
            switch (service) {
                case "Auth.aspx": answer = auth(request).toString().getBytes(StandardCharsets.UTF_8); break;
                case "Update.aspx": answer = update(request); break;
                case "Bina.aspx": answer = bina(request).toString().getBytes(StandardCharsets.UTF_8); break;
                case "Estatisticas.aspx": answer = statistics(request).toString().getBytes(StandardCharsets.UTF_8); break;
                case "connect.aspx": answer = new JSONObject().put("http", "OK").toString().getBytes(StandardCharsets.UTF_8); break;
                default: answer = null;
            }
        } catch (JSONException e) {
            answer = ("{\"error\": " + JSONObject.quote("pedido inválido: " + e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        if (answer == null) {
            status = 404;
            answer = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(answer); }
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    private JSONObject readJson(File file) throws IOException, JSONException {
        return file.exists() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
    }

    // Registers the device by its code ("s") and answers its key and the versions of the web files
    private synchronized JSONObject auth(JSONObject request) throws IOException, JSONException {
        JSONObject device = request.optJSONObject("device_id");
        if (device == null) return error("dispositivo não informado");
        String code = device.optString("s");
        JSONObject registered = readJson(devices);
        String key = code.isEmpty() ? null : registered.optString(code, null);
        if (key == null) {
            key = UUID.randomUUID().toString().replace("-", "");
            registered.put(code.isEmpty() ? key : code, key);
            Files.writeString(devices.toPath(), registered.toString(2));
        }
        return new JSONObject().put("device_key", key).put("version", readJson(new File(data, "versions.json")));
    }

    private boolean issued(String key) throws IOException, JSONException {
        JSONObject registered = readJson(devices);
        for (Iterator<String> it = registered.keys(); it.hasNext(); ) {
            if (registered.getString(it.next()).equals(key)) return true;
        }
        return false;
    }

    // One web file; the skin is chosen by the app's name
    private byte[] update(JSONObject request) throws IOException {
        for (String[] file : FILES) {
            if (file[0].equals(request.optString("file"))) {
                File f = new File(data, String.format(file[1], request.optString("app")));
                return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            }
        }
        return null;
    }

    // Caller ID: the subscriber whose number ends the calling number
    private JSONObject bina(JSONObject request) throws IOException, JSONException {
        if (!issued(request.optString("key"))) return error("chave não reconhecida");
        String number = request.optString("callid").replaceAll("\\D", "");
        JSONObject subscribers = readJson(new File(data, "subscribers.json"));
        for (Iterator<String> it = subscribers.keys(); it.hasNext(); ) {
            String known = it.next();
            if (!number.isEmpty() && number.endsWith(known)) {
                return new JSONObject().put("callid", subscribers.getJSONObject(known));
            }
        }
        return new JSONObject().put("callid", new JSONObject());
    }

    // Records a call the user made in calls.log
    private synchronized JSONObject statistics(JSONObject request) throws IOException, JSONException {
        JSONObject call = request.optJSONObject("makecall");
        if (call == null) return error("chamada não informada");
        String line = String.format("%s partner=%s phone=%s ad=%s%n", LocalDateTime.now(),
                call.opt("pi"), call.opt("f"), call.opt("a"));
        Files.writeString(calls.toPath(), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return new JSONObject().put("makecall", "OK");
    }
}
