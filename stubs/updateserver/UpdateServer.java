// Stand-in for the app's update server (not to be had): serves, on 127.0.0.1 only, the version
// record that api.UpgradeApi asks for (GET /v1/common/upgrade) and the APK that the record names.
// It is given the record file, the reply body as the real server would send it (the Response
// envelope with the UpdateInfo under "data"); a "url" in the record that is a bare file name
// names a file beside the record, which is served under /files/ and the url is rewritten to it
// (and "size" is taken from that file when the record leaves it out).
// Point the app's API base URL (ApiClient) at getBaseUrl(). Run alone: java updateserver.UpdateServer RECORD [PORT]
package updateserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
    public final File record;
    public final File dir;
    public HttpServer server;

    public UpdateServer(File record) {
        this.record = record;
        this.dir = record.getAbsoluteFile().getParentFile();
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/common/upgrade", this::serveRecord);
        server.createContext("/files/", this::serveFile);
        server.start();
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public void serveRecord(HttpExchange ex) throws IOException {
        JsonElement body = JsonParser.parseString(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
        JsonObject data = body.isJsonObject() && body.getAsJsonObject().get("data") instanceof JsonObject
                ? body.getAsJsonObject().getAsJsonObject("data") : null;
        if (data != null && data.has("url") && !data.get("url").getAsString().contains("://")) {
            String name = data.get("url").getAsString();
            data.addProperty("url", getBaseUrl() + "/files/" + name);
            if (!data.has("size")) {
                data.addProperty("size", new File(dir, name).length());
            }
        }
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    public static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer s = new UpdateServer(new File(args[0]));
        System.out.println(s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }
}
