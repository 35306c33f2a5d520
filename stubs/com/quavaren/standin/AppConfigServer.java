package com.quavaren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * Stand-in for the Wallaby app-config server: on loopback, it answers the endpoint that
 * R.string.wallaby_appconfig_endpoint_format names (/{api version}/apps/{package}/{version
 * code}/config) with the config JSON file it is given, read anew for each request. Requests
 * without basic authentication get 401; other paths 404.
 * Run alone: java ... com.quavaren.standin.AppConfigServer PORT CONFIG.json
 */
public class AppConfigServer implements HttpHandler {
    private static final Pattern ENDPOINT = Pattern.compile("/[^/]+/apps/[^/]+/\\d+/config");

    private final File _config;
    private final HttpServer _server;

    private AppConfigServer(int port, File config) throws IOException {
        _config = config;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this);
        _server.start();
    }

    /** port 0 = any free port */
    public static AppConfigServer start(int port, File config) throws IOException {
        return new AppConfigServer(port, config);
    }

    /** What R.string.wallaby_server should be for the app to reach this server. */
    public String getServerUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status;
        byte[] body;
        if (!ENDPOINT.matcher(path).matches()) {
            status = 404;
            body = "no such endpoint\n".getBytes();
        } else if (auth == null || !auth.startsWith("Basic ")) {
            status = 401;
            body = "app key and secret needed\n".getBytes();
        } else {
            status = 200;
            body = Files.readAllBytes(_config.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        System.out.println("AppConfigServer: " + exchange.getRequestMethod() + " " + path + " -> " + status);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AppConfigServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("AppConfigServer serving " + args[1] + " at " + server.getServerUrl());
    }
}
