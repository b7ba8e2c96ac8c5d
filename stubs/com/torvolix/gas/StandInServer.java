/*
 * STAND-IN, not part of the app: a small HTTP server on 127.0.0.1 that does the work of the outside servers the
 * playlists name (see README). It serves a live stream with a Shoutcast-style status page (/7.html), a podcast
 * RSS 2.0 feed (/podcast.xml) whose items carry <enclosure url=...>, and the episode audio (/episodes/...).
 * Its media are the files in stubs/media. Tests and the start command run it; the app never does.
 */
package com.torvolix.gas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class StandInServer {

    public static final int PORT = 18765;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;
    public static final int BITRATE = 32;
    public static final int MAX_LISTENERS = 100;

    private static StandInServer running;

    private final HttpServer server;
    private final File mediaDir;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    private StandInServer(File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/podcast.xml", this::feed);
        server.createContext("/episodes/", this::episode);
        server.start();
    }

    /** Starts the server once per process (media from stubs/media under the working directory). */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer(new File("stubs/media"));
        }
        return running;
    }

    private File[] episodes() {
        File[] files = mediaDir.listFiles((dir, name) -> name.startsWith("episode") && name.endsWith(".mp3"));
        java.util.Arrays.sort(files);
        return files;
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // This sends the file's ID3 title as icy-name, where a Shoutcast server sends the
            // station name.
            exchange.getResponseHeaders().set("icy-name", streamTitle());
            // A plain HTTP 200 with a chunked body, where a Shoutcast v1 server answers with an
            // ICY 200 OK status line.
            exchange.sendResponseHeaders(200, 0);
            byte[] audio = Files.readAllBytes(new File(mediaDir, "stream.mp3").toPath());
            try (OutputStream out = exchange.getResponseBody()) {
                // a live stream has no end; this one sends its loop a few times and closes
                for (int i = 0; i < 4; i++) {
                    out.write(audio);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private String streamTitle() throws IOException {
        return id3Title(new File(mediaDir, "stream.mp3"));
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            // The stream status field is fixed at 1 and the bitrate at BITRATE, whatever is sent;
            // a Shoutcast server reports its source's actual status and bitrate in these fields.
            body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + "," + streamTitle() + "</body></html>";
        }
        send(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private void feed(HttpExchange exchange) throws IOException {
        StringBuilder rss = new StringBuilder();
        rss.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>Stand-in Podcast</title><link>").append(BASE_URL).append("/</link>")
                .append("<description>Episodes served by the stand-in server</description>\n");
        for (File episode : episodes()) {
            rss.append("<item><title>").append(id3Title(episode)).append("</title>")
                    .append("<description>").append(episode.getName()).append(", ")
                    .append(episode.length()).append(" bytes</description>")
                    .append("<enclosure url=\"").append(BASE_URL).append("/episodes/").append(episode.getName())
                    .append("\" length=\"").append(episode.length()).append("\" type=\"audio/mpeg\"/></item>\n");
        }
        rss.append("</channel></rss>\n");
        send(exchange, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void episode(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/episodes/".length());
        for (File episode : episodes()) {
            if (episode.getName().equals(name)) {
                send(exchange, "audio/mpeg", Files.readAllBytes(episode.toPath()));
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    /** The title field of a file's ID3v1 tag (the last 128 bytes), or its name when it has none. */
    private static String id3Title(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        if (data.length >= 128 && data[data.length - 128] == 'T' && data[data.length - 127] == 'A'
                && data[data.length - 126] == 'G') {
            return new String(data, data.length - 125, 30, StandardCharsets.ISO_8859_1).trim();
        }
        return file.getName();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
