package com.quavaren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the weather API that R.string.weather_api_endpoint_format and
 * weather_image_link_format name: on loopback, /data/2.5/weather?lat=..&lon=..&appid=.. answers
 * with the weather JSON file it is given (read anew for each request; 400 without lat, lon and
 * appid), and /img/w/{icon}.png with a placeholder icon: a sun-coloured disc for day icons ("d"),
 * a night-blue one for night icons ("n"). Other paths 404. Each request line is kept in order.
 * Run alone: java ... com.quavaren.standin.WeatherServer PORT WEATHER.json
 */
public class WeatherServer implements HttpHandler {
    /**
     * The query must start with lat and have lon right after it, with appid anywhere later, so
     * "lat=51.5&lon=-0.12&units=metric&appid=k" matches but "appid=k&lat=51.5&lon=-0.12" gets 400
     * here, while the real weather API takes its query parameters in any order.
     */
    private static final Pattern WEATHER = Pattern.compile("lat=[-0-9.]+&lon=[-0-9.]+&.*appid=.+");
    private static final Pattern ICON = Pattern.compile("/img/w/\\w+?([dn]?)\\.png");

    private final File _weather;
    private final HttpServer _server;
    private final List<String> _requests = Collections.synchronizedList(new ArrayList<String>());

    private WeatherServer(int port, File weather) throws IOException {
        _weather = weather;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this);
        _server.start();
    }

    /** port 0 = any free port */
    public static WeatherServer start(int port, File weather) throws IOException {
        return new WeatherServer(port, weather);
    }

    /** Scheme, host and port, to take the place of http://127.0.0.1:8480 in the app's formats. */
    public String getServerUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    /** Path and query of each request so far. */
    public List<String> getRequests() {
        return new ArrayList<>(_requests);
    }

    public void stop() {
        _server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        _requests.add(query == null ? path : path + "?" + query);
        Matcher icon = ICON.matcher(path);
        int status = 200;
        byte[] body;
        if (path.equals("/data/2.5/weather") && query != null && WEATHER.matcher(query).matches()) {
            body = Files.readAllBytes(_weather.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else if (path.equals("/data/2.5/weather")) {
            status = 400;
            body = "lat, lon and appid needed\n".getBytes();
        } else if (icon.matches()) {
            body = disc("n".equals(icon.group(1)) ? new Color(0x1A237E) : new Color(0xFFB300));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            status = 404;
            body = "no such endpoint\n".getBytes();
        }
        System.out.println("WeatherServer: " + exchange.getRequestMethod() + " " + path + " -> " + status);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] disc(Color color) throws IOException {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillOval(5, 5, 40, 40);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("WeatherServer serving " + args[1] + " at " + server.getServerUrl());
    }
}
