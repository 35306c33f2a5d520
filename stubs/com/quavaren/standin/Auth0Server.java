/*
 * Unlike Auth0, it signs nothing. The id_token it hands out is a random UUID kept in a map, not
 * the signed JWT Auth0 issues, so its claims cannot be decoded and it can only be checked by
 * asking /tokeninfo on this server.
 */
package com.quavaren.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Auth0 sign-in service (not rebuilt here): a loopback HTTP server answering the
 * endpoints Auth0 Android 1.x calls for a database connection: POST /dbconnections/signup,
 * /oauth/ro (login), /tokeninfo, /delegation (refresh token) and /dbconnections/change_password.
 * Users, tokens and reset requests are kept in memory. Run: java ... Auth0Server [port]
 */
public class Auth0Server {
    private final Map<String, User> _users = new HashMap<>();          // connection + "/" + email
    private final Map<String, Token> _idTokens = new HashMap<>();
    private final Map<String, User> _refreshTokens = new HashMap<>();
    private final List<String> _resetRequests = new ArrayList<>();
    private final long _idTokenLifetimeMillis;
    private final HttpServer _server;
    private int _nextUserId = 1;

    private static class User {
        String id;
        String email;
        String password;
        String connection;
        Map<String, Object> metadata = new HashMap<>();
    }

    private static class Token {
        User user;
        long expiresAt;
    }

    public Auth0Server(int port, long idTokenLifetimeMillis) throws IOException {
        _idTokenLifetimeMillis = idTokenLifetimeMillis;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        Auth0Server server = new Auth0Server(args.length > 0 ? Integer.parseInt(args[0]) : 0, 36000 * 1000L);
        server.start();
        System.out.println("Auth0 stand-in at " + server.getUrl());
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    /** The domain to give the Auth0 client. */
    public String getUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    /** The user metadata an administrator gives a user; null when there is no such user. */
    public synchronized Map<String, Object> getUserMetadata(String connection, String email) {
        User user = _users.get(connection + "/" + email.toLowerCase());
        return user == null ? null : user.metadata;
    }

    /** The e-mail addresses password resets were asked for, oldest first. */
    public synchronized List<String> getResetRequests() {
        return Collections.unmodifiableList(new ArrayList<>(_resetRequests));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Failure(404, "not_found", "Not found");
            }
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), body);
            }
        } catch (Failure f) {
            status = f.status;
            answer = error(f.getMessage(), f.description);
        } catch (RuntimeException e) {
            status = 400;
            answer = error("invalid_body", "Invalid request body");
        }
        byte[] bytes = (answer instanceof String ? (String) answer : new Gson().toJson(answer))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                answer instanceof String ? "text/plain; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, JsonObject body) throws Failure {
        switch (path) {
            case "/dbconnections/signup": {
                String email = required(body, "email").toLowerCase();
                String password = required(body, "password");
                String connection = required(body, "connection");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new Failure(400, "invalid_signup", "Invalid email address");
                }
                // Any connection name is accepted and only namespaces the users, while Auth0
                // refuses a connection that is not set up for the client.
                if (_users.containsKey(connection + "/" + email)) {
                    throw new Failure(400, "user_exists", "The user already exists.");
                }
                User user = new User();
                user.id = "auth0|" + (_nextUserId++);
                user.email = email;
                user.password = password;
                user.connection = connection;
                if (body.has("user_metadata")) {
                    user.metadata.putAll(new Gson().fromJson(body.get("user_metadata"), Map.class));
                }
                _users.put(connection + "/" + email, user);
                Map<String, Object> created = new HashMap<>();
                created.put("_id", user.id.substring(6));
                created.put("email", email);
                created.put("email_verified", false);
                return created;
            }
            case "/oauth/ro": {
                // client_id is not read here, though Auth0 requires it on this call.
                User user = _users.get(required(body, "connection") + "/" + required(body, "username").toLowerCase());
                if (user == null || !user.password.equals(required(body, "password"))) {
                    throw new Failure(401, "invalid_user_password", "Wrong email or password.");
                }
                Map<String, Object> credentials = newIdToken(user);
                // The access token is random and stored nowhere, so no endpoint here accepts it,
                // while Auth0's /userinfo takes it.
                credentials.put("access_token", UUID.randomUUID().toString());
                if (body.has("scope") && body.get("scope").getAsString().contains("offline_access")) {
                    String refreshToken = UUID.randomUUID().toString();
                    _refreshTokens.put(refreshToken, user);
                    credentials.put("refresh_token", refreshToken);
                }
                return credentials;
            }
            case "/tokeninfo": {
                Token token = _idTokens.get(required(body, "id_token"));
                if (token == null || token.expiresAt < System.currentTimeMillis()) {
                    throw new Failure(401, "invalid_token", "The id_token is invalid or expired.");
                }
                // The profile has only these fields; Auth0 also returns others, such as
                // identities, picture and created_at.
                Map<String, Object> profile = new HashMap<>();
                profile.put("user_id", token.user.id);
                profile.put("email", token.user.email);
                profile.put("name", token.user.email);
                profile.put("nickname", token.user.email.substring(0, token.user.email.indexOf('@')));
                profile.put("email_verified", false);
                profile.put("user_metadata", token.user.metadata);
                return profile;
            }
            case "/delegation": {
                User user = _refreshTokens.get(required(body, "refresh_token"));
                if (user == null) {
                    throw new Failure(401, "invalid_refresh_token", "The refresh token is invalid.");
                }
                return newIdToken(user);
            }
            case "/dbconnections/change_password":
                // No e-mail is sent; the address is only recorded for getResetRequests, even when
                // no such user exists, while Auth0 would mail a reset link.
                _resetRequests.add(required(body, "email").toLowerCase());
                return "We've just sent you an email to reset your password.";
            default:
                throw new Failure(404, "not_found", "Not found");
        }
    }

    private Map<String, Object> newIdToken(User user) {
        Token token = new Token();
        token.user = user;
        token.expiresAt = System.currentTimeMillis() + _idTokenLifetimeMillis;
        String idToken = UUID.randomUUID().toString();
        _idTokens.put(idToken, token);
        Map<String, Object> answer = new HashMap<>();
        answer.put("id_token", idToken);
        answer.put("token_type", "Bearer");
        answer.put("expires_in", _idTokenLifetimeMillis / 1000);
        return answer;
    }

    private static String required(JsonObject body, String key) throws Failure {
        if (!body.has(key) || body.get(key).isJsonNull() || body.get(key).getAsString().isEmpty()) {
            throw new Failure(400, "invalid_request", "Missing " + key);
        }
        return body.get(key).getAsString();
    }

    private static Map<String, Object> error(String code, String description) {
        Map<String, Object> error = new HashMap<>();
        error.put("error", code);
        error.put("error_description", description);
        return error;
    }

    private static class Failure extends Exception {
        final int status;
        final String description;

        Failure(int status, String code, String description) {
            super(code);
            this.status = status;
            this.description = description;
        }
    }
}
