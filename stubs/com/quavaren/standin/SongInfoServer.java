package com.quavaren.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the two song-metadata services of the live radio, on loopback; each instance
 * serves the one its input is for, read anew for each request (other paths 404):
 * - given a catalogue file (a JSON list of {artist, title, artworkUrl100}): the music search that
 *   media.volley.AlbumArtLinkRequest asks (localhost:8086). /search?...&term=.. answers
 *   {"results": [{"artworkUrl100": link}]} for the first catalogue song whose artist and title are
 *   both in the term (case aside), {"results": []} when none is.
 * - given a folder: the stations' now-playing feed that R.string.mediaplayer_custom_meta_feed_format
 *   names (localhost:8087). /live365/CALL.json answers the folder's CALL.json, 404 when it has none.
 * Run alone: java ... com.quavaren.standin.SongInfoServer PORT CATALOGUE.json|FEED_FOLDER
 */
public class SongInfoServer implements HttpHandler {
    private static final Pattern FEED = Pattern.compile("/live365/([^/]+\\.json)");

    private final File _input;
    private final HttpServer _server;

    private SongInfoServer(int port, File input) throws IOException {
        _input = input;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this);
        _server.start();
    }

    /** 8086 with a catalogue file, 8087 with a feed folder, as the app asks them (0 = any free port) */
    public static SongInfoServer start(int port, File input) throws IOException {
        return new SongInfoServer(port, input);
    }

    public void stop() {
        _server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher feed = FEED.matcher(path);
        byte[] body = null;
        if (_input.isDirectory() && feed.matches() && new File(_input, feed.group(1)).isFile()) {
            body = Files.readAllBytes(new File(_input, feed.group(1)).toPath());
        } else if (_input.isFile() && path.equals("/search")) {
            body = search(exchange.getRequestURI().getRawQuery()).toString().getBytes(StandardCharsets.UTF_8);
        }
        int status = body == null ? 404 : 200;
        if (body == null) {
            body = "no such entry\n".getBytes();
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        System.out.println("SongInfoServer: " + exchange.getRequestMethod() + " " + path + " -> " + status);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject search(String query) throws IOException {
        String term = "";
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("term=")) {
                term = URLDecoder.decode(parameter.substring(5), "UTF-8").toLowerCase(Locale.ROOT);
            }
        }
        JsonArray results = new JsonArray();
        for (JsonElement element : JsonParser.parseString(new String(Files.readAllBytes(_input.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject song = element.getAsJsonObject();
            if (results.size() == 0 && term.contains(song.get("artist").getAsString().toLowerCase(Locale.ROOT))
                    && term.contains(song.get("title").getAsString().toLowerCase(Locale.ROOT))) {
                JsonObject result = new JsonObject();
                result.add("artworkUrl100", song.get("artworkUrl100"));
                results.add(result);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("SongInfoServer serving " + args[1] + " at http://127.0.0.1:" + args[0]);
    }
}
