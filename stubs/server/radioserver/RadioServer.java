/*
 * Stand-in for the radio server behind assets/link, which can't be had. It serves, from the data
 * beside it: the channel list (channels.json, its addresses pointed at this server), the logos
 * (logos/), an endless ICY stream for each stream of the list, with the titles of titles.txt in
 * turn, and each stream's listener pages (status.xsl and 7.html) with the connections open on it.
 * Run from the project's root: java stubs/server/radioserver/RadioServer.java [port, 8000]
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class RadioServer {

    static final Path DATA = Paths.get("stubs", "server");
    static final int META_INT = 8192;
    static final int BLOCKS_PER_TITLE = 8;
    static final long BLOCK_MILLIS = 250;

    private final HttpServer server;
    private final String channels;
    private final List<String> titles;
    private final Map<String, Listeners> listeners = new ConcurrentHashMap<>();

    static class Listeners {
        int open;
        int peak;

        synchronized void change(int by) {
            open += by;
            peak = Math.max(peak, open);
        }
    }

    public static void main(String[] args) throws IOException {
        RadioServer radio = new RadioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000, DATA);
        System.out.println("Channel list at http://localhost:" + radio.port() + "/channels");
    }

    /** Serves the channels.json, titles.txt and logos/ of the data folder on the port (0: any free one). */
    public RadioServer(int port, Path data) throws IOException {
        channels = new String(Files.readAllBytes(data.resolve("channels.json")), StandardCharsets.UTF_8);
        titles = Files.readAllLines(data.resolve("titles.txt"), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/channels", ex -> send(ex, 200, "application/json",
                channels.replace("http://SERVER", "http://" + ex.getRequestHeaders().getFirst("Host"))
                        .getBytes(StandardCharsets.UTF_8)));
        server.createContext("/logo/", ex -> {
            Path logo = data.resolve("logos").resolve(Paths.get(ex.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(logo)) {
                send(ex, 200, "image/png", Files.readAllBytes(logo));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        });
        server.createContext("/stream/", this::stream);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** /stream/ID plays the stream; /stream/ID/status.xsl and /stream/ID/7.html count its listeners. */
    private void stream(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring("/stream/".length()).split("/");
        if (!channels.contains("/stream/" + path[0] + "\"")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Listeners count = listeners.computeIfAbsent(path[0], id -> new Listeners());
        if (path.length > 1) {
            String page;
            synchronized (count) {
                page = "status.xsl".equals(path[1])
                        ? "<p>Listeners: " + count.open + " Peak listeners: " + count.peak + "</p>"
                        : count.open + ",1," + count.peak + ",100," + count.open;
            }
            send(ex, 200, "text/html", ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean withMetadata = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (withMetadata) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        }
        count.change(1);
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(200, 0);
            byte[] audio = new byte[META_INT];
            for (long block = 0; ; block++) {
                out.write(audio);
                if (withMetadata) {
                    out.write(metadata(titles.get((int) (block / BLOCKS_PER_TITLE % titles.size()))));
                }
                out.flush();
                Thread.sleep(BLOCK_MILLIS);
            }
        } catch (IOException | InterruptedException closedByClient) {
            // the listener has gone
        } finally {
            count.change(-1);
        }
    }

    /** An ICY metadata block: its length in 16-byte units, then the text padded with zeros. */
    static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
