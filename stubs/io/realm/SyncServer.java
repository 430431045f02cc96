// Stand-in for the sync server's user deletion: DELETE {AUTH_URL}/user/{identity} with that user's token, on 127.0.0.1.
package io.realm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncServer {

    private static final String PATH = "/auth/user/";

    // the server's accounts, identity to token; SyncUser.logInAsync adds them
    static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();

    private static HttpServer server;

    // Port 0 takes a free port; returns the port taken.
    public static synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, SyncServer::deleteUser);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void deleteUser(HttpExchange exchange) throws IOException {
        String identity = exchange.getRequestURI().getPath().substring(PATH.length());
        String token = exchange.getRequestHeaders().getFirst("authorization");
        int status;
        String answer;
        if (!"DELETE".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = json("error", "Only DELETE is served here.");
        } else if (token == null || !token.equals(ACCOUNTS.get(identity))) {
            status = 401;
            answer = json("error", "The token is not this user's.");
        } else {
            ACCOUNTS.remove(identity);
            status = 200;
            answer = json("deleted", identity);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String json(String key, String value) {
        return new JSONObject(Collections.singletonMap(key, value)).toString();
    }
}
