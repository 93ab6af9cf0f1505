package com.brinodex.chat.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the summon server behind R.string.url_bittorrent_summon: a local HTTP endpoint (the
 * JDK's com.sun.net.httpserver) at http://127.0.0.1:8765/summon. It takes the invitation form that
 * SummonContactsRequest posts (to, os, build, from_name, from_id, key), records each summons as a
 * map of its decoded fields in {@link #SUMMONS}, leaves it in StubDirectory for each id summoned,
 * and answers 200.
 * <p>
 * Each Robolectric sandbox loads its own copy of this class, so the list and the running server
 * are kept in the JVM's system properties: every copy records into and reads the same ones.
 */
public final class SummonServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8765;
    public static final String PATH = "/summon";

    private static final String KEY = SummonServer.class.getName();
    private static final String KEY_SERVER = KEY + ".server";

    /** Every summons received, oldest first: one map of form fields per POST. */
    public static final List<Map<String, String>> SUMMONS = sharedSummons();

    private SummonServer() {
    }

    /** Starts listening; does nothing when the server already runs in this JVM. */
    public static void start() throws IOException {
        synchronized (SUMMONS) {
            if (System.getProperties().get(KEY_SERVER) == null) {
                HttpServer server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
                server.createContext(PATH, SummonServer::handle);
                server.start();
                System.getProperties().put(KEY_SERVER, server);
            }
        }
    }

    /** A copy of the summons received so far. */
    public static List<Map<String, String>> getSummons() {
        synchronized (SUMMONS) {
            return new ArrayList<>(SUMMONS);
        }
    }

    public static void clearSummons() {
        SUMMONS.clear();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> sharedSummons() {
        return (List<Map<String, String>>) System.getProperties().computeIfAbsent(KEY,
                key -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String name = (eq < 0 ? pair : pair.substring(0, eq));
                    String value = (eq < 0 ? "" : pair.substring(eq + 1));
                    form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            SUMMONS.add(form);
            for (String to : form.getOrDefault("to", "").split(" ")) {
                if (!to.isEmpty()) {
                    StubDirectory.summon(to, form.get("from_id"), form.get("from_name"), form.get("key"));
                }
            }
            status = 200;
        }
        byte[] answer = (status == 200 ? "OK" : "").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
