// Stand-in for the songs server that ListSongsActivity asks (it can't be had here): a small HTTP
// server on 127.0.0.1, JDK only. /music_classify_data?id=X answers {"music":[...]} built from the
// audio files in the sub-folder X of its folder ("Artist - Name.mp3" gives artist and name), and
// /files/X/<file> serves those files, the URLs it gives as media and preview.
// Start it by itself: java -cp target/classes songsserver.SongsServer <port> <folder>
package songsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

public class SongsServer {
    private final HttpServer server;
    private final File folder;

    public SongsServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/music_classify_data", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String id = "";
                String query = exchange.getRequestURI().getQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("id=")) {
                        id = pair.substring(3);
                    }
                }
                send(exchange, 200, "application/json", songList(id).getBytes("UTF-8"));
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(SongsServer.this.folder, exchange.getRequestURI().getPath().substring("/files/".length()));
                if (file.isFile()) {
                    send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                }
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    String songList(String id) throws IOException {
        File[] files = new File(folder, id).listFiles();
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("{\"music\":[");
        int count = 0;
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            String base = file.getName().replaceFirst("\\.[^.]*$", "");
            int dash = base.indexOf(" - ");
            String url = getUrl() + "/files/" + encode(id) + "/" + encode(file.getName());
            json.append(count++ == 0 ? "" : ",")
                    .append("{\"id\":\"").append(count)
                    .append("\",\"name\":\"").append(escape(dash < 0 ? base : base.substring(dash + 3)))
                    .append("\",\"preview\":\"").append(url)
                    .append("\",\"media\":\"").append(url)
                    .append("\",\"artist\":\"").append(escape(dash < 0 ? "" : base.substring(0, dash)))
                    .append("\"}");
        }
        return json.append("]}").toString();
    }

    private static String encode(String part) throws IOException {
        return URLEncoder.encode(part, "UTF-8").replace("+", "%20");
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        SongsServer server = new SongsServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Songs server at " + server.getUrl() + ", serving " + new File(args[1]).getAbsolutePath());
    }
}
