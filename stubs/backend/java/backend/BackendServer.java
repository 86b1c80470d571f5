// Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that serves a data folder.
//   /lectures_asc, /clips_asc  {"reply": [...]}: the records of lectures.json or clips.json, in ascending order of date
//   /videos                    {"reply": [...]}: the records of videos.json
//   /files/<name>              the file files/<name> of the folder, for the downloads (404 when it is absent)
// "{server}" in a record stands for this server's own address, so that absolute links lead back to it.
// Built as test code; by hand: java -cp target/test-classes:<gson jar> backend.BackendServer stubs/backend/data 8080
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BackendServer {

    private final HttpServer server;
    private final File folder;

    // port 0 takes a free one
    public BackendServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/lectures_asc", new Service("lectures.json", true));
        server.createContext("/clips_asc", new Service("clips.json", true));
        server.createContext("/videos", new Service("videos.json", false));
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(new File(BackendServer.this.folder, "files"),
                        exchange.getRequestURI().getPath().substring("/files/".length()));
                if (file.isFile())
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                else
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private class Service implements HttpHandler {
        private final String fileName;
        private final boolean ascending;

        Service(String fileName, boolean ascending) {
            this.fileName = fileName;
            this.ascending = ascending;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            JsonArray records;
            try (Reader reader = new InputStreamReader(Files.newInputStream(new File(folder, fileName).toPath()), StandardCharsets.UTF_8)) {
                records = new JsonParser().parse(reader).getAsJsonArray();
            }
            List<JsonElement> list = new ArrayList<>();
            for (JsonElement record : records)
                list.add(record);
            if (ascending)
                Collections.sort(list, new Comparator<JsonElement>() {
                    @Override
                    public int compare(JsonElement a, JsonElement b) {
                        return date(a).compareTo(date(b));
                    }
                });
            JsonArray reply = new JsonArray();
            for (JsonElement record : list)
                reply.add(record);
            JsonObject body = new JsonObject();
            body.add("reply", reply);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, 200, body.toString().replace("{server}", url()).getBytes(StandardCharsets.UTF_8));
        }

        private String date(JsonElement record) {
            JsonElement date = record.getAsJsonObject().get("date");
            return date == null ? "" : date.getAsString();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(new File(args.length > 0 ? args[0] : "stubs/backend/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving on " + backend.url());
    }
}
