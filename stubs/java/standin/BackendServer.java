/*
 * Stand-in for the maker's HTTP back end (it cannot be reached here), used by tests and the example.
 * It serves the messages of a JSON data file:
 *   {"companies": {"<cid>": [ {"msg_id": "7", "msg_short_message": "...", "msg_full_message": "...",
 *                              "msg_extra_data": "...", "msg_image_url": "..."}, ... ]}}
 * Routes (matched on the path's ending, any prefix):
 *   POST .../list            {cid}          -> {"status":1,"data":[{msg_id,msg_short_message,msg_extra_data}...]}
 *   POST .../broadcast       {cid,mid,otp}  -> {"status":"1","otp":<otp>} if mid is in cid's list, else {"status":"0"}
 *   POST .../message/online  {mid}          -> {"status":1,"data":{msg_short_message,msg_full_message,msg_image_url}}
 *   POST .../message/<id>                   -> [{msg_short_message,msg_full_message,msg_extra_data,msg_image_url}], or 404
 *   GET  .../files/<name>                   -> that file from the data file's folder, or 404
 * Start:  BackendServer s = BackendServer.start(new File("data.json")); s.getBaseUrl(); ... s.stop();
 *    or:  java -cp <classes>:gson.jar standin.BackendServer data.json   (prints the base URL)
 */
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private final File dataDir;
    private final JsonObject companies;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Reads the data file and binds 127.0.0.1 on an ephemeral port; serving begins with start(). */
    public BackendServer(File dataFile) throws IOException {
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            JsonObject c = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("companies");
            companies = c != null ? c : new JsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Creates and starts a server for the data file. */
    public static BackendServer start(File dataFile) throws IOException {
        BackendServer s = new BackendServer(dataFile);
        s.server.start();
        return s;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(new File(args.length > 0 ? args[0] : "data.json")).getBaseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            int files = path.lastIndexOf("/files/");
            if (ex.getRequestMethod().equals("GET") && files >= 0) {
                File f = new File(dataDir, new File(path.substring(files + 7)).getName()); // stay in the folder
                boolean png = f.getName().toLowerCase().endsWith(".png");
                if (f.isFile()) send(ex, 200, png ? "image/png" : "application/octet-stream", Files.readAllBytes(f.toPath()));
                else sendJson(ex, 404, status(0));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
            JsonObject req = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            JsonObject res = status(1), item;
            if (path.endsWith("/list")) {
                JsonArray data = new JsonArray();
                for (JsonElement i : itemsOf(str(req, "cid"))) {
                    data.add(pick(i.getAsJsonObject(), "msg_id", "msg_short_message", "msg_extra_data"));
                }
                res.add("data", data);
            } else if (path.endsWith("/broadcast")) {
                boolean known = false;
                for (JsonElement i : itemsOf(str(req, "cid"))) {
                    known |= str(i.getAsJsonObject(), "msg_id").equals(str(req, "mid"));
                }
                res.addProperty("status", known ? "1" : "0");
                if (known) res.addProperty("otp", str(req, "otp"));
            } else if (path.endsWith("/message/online")) {
                if ((item = findItem(str(req, "mid"))) == null) res = status(0);
                else res.add("data", pick(item, "msg_short_message", "msg_full_message", "msg_image_url"));
            } else if (path.contains("/message/") && (item = findItem(path.substring(path.lastIndexOf('/') + 1))) != null) {
                JsonArray arr = new JsonArray();
                arr.add(pick(item, "msg_short_message", "msg_full_message", "msg_extra_data", "msg_image_url"));
                sendJson(ex, 200, arr);
                return;
            } else {
                sendJson(ex, 404, status(0));
                return;
            }
            sendJson(ex, 200, res);
        } catch (RuntimeException e) { // bad request JSON or a malformed item in the data file
            sendJson(ex, e instanceof JsonParseException ? 400 : 500, status(0));
        } finally {
            ex.close();
        }
    }

    private JsonArray itemsOf(String cid) {
        JsonElement list = companies.get(cid);
        return list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
    }

    /** The item with that msg_id in any company, or null. */
    private JsonObject findItem(String mid) {
        for (String cid : companies.keySet()) {
            for (JsonElement item : itemsOf(cid)) {
                if (str(item.getAsJsonObject(), "msg_id").equals(mid)) return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** Copies the named fields of an item; a missing one becomes "". */
    private static JsonObject pick(JsonObject item, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.addProperty(k, str(item, k));
        return o;
    }

    /** A field as a string (numbers too); "" when missing or null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject status(int s) {
        JsonObject o = new JsonObject();
        o.addProperty("status", s);
        return o;
    }

    private static void sendJson(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body); // closed by ex.close() in handle()
    }
}
