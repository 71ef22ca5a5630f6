// Stand-in for the EvdeNor push back end: a small HTTPS server on loopback that answers what the
// SDK sends from what it holds, and records what it receives so a test or the example can read it
// back. Per-app configs, inbox and in-app messages and any other content (form-link HTML, images,
// pub-web link JSON) are put in first, as a marketer would. It answers both URL forms the SDK
// builds: https://<apiHost>/v2/<token>/<segment>/<apiKey> and
// <globalRoutingUrl>/<token>/<apiKey>/<segment> (with globalRoutingUrl = https://<host>/route).
// It serves with its own certificate (stubs/backend-standin.p12); clients trust it through
// stubs/backend-truststore.p12 (password "standin", type PKCS12).
// Started on its own: java -cp target/classes com.evdenor.backend.BackEndStandIn [port]
package com.evdenor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackEndStandIn {

    /** One request as the stand-in received it. */
    public static class Received {
        public final String method;
        public final String path;
        public final String segment;
        public final String token;
        public final String apiKey;
        public final Map<String, String> query;
        public final String body;

        Received(String method, String path, String segment, String token, String apiKey, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.segment = segment;
            this.token = token;
            this.apiKey = apiKey;
            this.query = query;
            this.body = body;
        }

        /** The body read as a form (key=value&...). */
        public Map<String, String> form() {
            return parseForm(body);
        }
    }

    private static final Map<String, String> ROUTING_SEGMENTS = new HashMap<>();

    static {
        ROUTING_SEGMENTS.put("reg", "r");
        ROUTING_SEGMENTS.put("del", "d");
        ROUTING_SEGMENTS.put("open", "e");
        ROUTING_SEGMENTS.put("conv", "e");
        ROUTING_SEGMENTS.put("ibox", "i");
        ROUTING_SEGMENTS.put("rei", "events");
        ROUTING_SEGMENTS.put("inapp", "iam");
        ROUTING_SEGMENTS.put("clog", "ce");
        ROUTING_SEGMENTS.put("geo", "events");
        ROUTING_SEGMENTS.put("bcnt", "ub");
        ROUTING_SEGMENTS.put("iboxdisplayed", "id");
        ROUTING_SEGMENTS.put("iboxopened", "io");
    }

    private final HttpsServer server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final Map<String, String> inbox = new ConcurrentHashMap<>();
    private final Map<String, String> inApp = new ConcurrentHashMap<>();
    private final Map<String, byte[]> content = new ConcurrentHashMap<>();
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();

    public BackEndStandIn(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend-standin.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public BackEndStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** host:port, for the config file's apiHost. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** For the config's globalRoutingUrl. */
    public String routingUrl() {
        return "https://" + host() + "/route";
    }

    /** The config JSON that fc/ returns for this account token and api key. */
    public void putConfig(String token, String apiKey, String configJson) {
        configs.put(token + "/" + apiKey, configJson);
    }

    /** The message-center JSON that i/ returns for this api key. */
    public void putInbox(String apiKey, String json) {
        inbox.put(apiKey, json);
    }

    /** The in-app JSON that iam/ returns for this api key. */
    public void putInApp(String apiKey, String json) {
        inApp.put(apiKey, json);
    }

    /** Any other content, served at its path (e.g. "/content/form.html"); returns its URL. */
    public String putContent(String path, String contentType, byte[] body) {
        content.put(path, body);
        contentTypes.put(path, contentType);
        return "https://" + host() + path;
    }

    /** The next requests to this segment answer with the status (e.g. 429, 500) instead. */
    public void failNext(String segment, int status) {
        failures.put(segment, status);
    }

    public Map<String, String> registration(String deviceId) {
        return registrations.get(deviceId);
    }

    /** What was received for a segment (r, d, e, events, ce, ub, i, iam, fc, or a content path). */
    public List<Received> received(String segment) {
        List<Received> result = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (segment.equals(r.segment)) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        String[] parts = path.split("/");
        String segment = path;
        String token = null;
        String apiKey = null;
        if (content.containsKey(path)) {
            segment = path;
        } else if (parts.length == 5 && "v2".equals(parts[1])) {
            token = parts[2];
            segment = parts[3];
            apiKey = parts[4];
        } else if (parts.length == 3 && ("fc".equals(parts[1]) || ROUTING_SEGMENTS.containsValue(parts[1]))) {
            // https://<apiHost>/<segment>/<apiKey>, sent without an account token
            segment = parts[1];
            apiKey = parts[2];
        } else if (parts.length == 5 && "route".equals(parts[1])) {
            token = parts[2];
            apiKey = parts[3];
            segment = ROUTING_SEGMENTS.getOrDefault(parts[4], parts[4]);
        }
        received.add(new Received(exchange.getRequestMethod(), path, segment, token, apiKey, query, body));

        Integer failure = failures.remove(segment);
        if (failure != null) {
            reply(exchange, failure, "application/json", "{\"error\":\"failed as asked\"}");
            return;
        }

        switch (segment) {
            case "fc":
                String config = configs.get(token + "/" + apiKey);
                reply(exchange, config == null ? 404 : 200, "application/json", config == null ? "{}" : config);
                return;
            case "r":
                Map<String, String> form = parseForm(body);
                registrations.put(String.valueOf(form.get("di")), form);
                reply(exchange, 200, "application/json", "{}");
                return;
            case "d":
                registrations.remove(String.valueOf(parseForm(body).get("di")));
                reply(exchange, 200, "application/json", "{}");
                return;
            case "e":
            case "ce":
            case "ub":
            case "id":
            case "io":
                reply(exchange, 200, "application/json", "{}");
                return;
            case "events":
                reply(exchange, 202, "application/json", "{}");
                return;
            case "i":
                String messages = inbox.get(apiKey);
                reply(exchange, messages == null ? 404 : 200, "application/json", messages == null ? "{}" : messages);
                return;
            case "iam":
                String inAppMessages = inApp.get(apiKey);
                reply(exchange, inAppMessages == null ? 404 : 200, "application/json", inAppMessages == null ? "{}" : inAppMessages);
                return;
            default:
                byte[] bytes = content.get(path);
                if (bytes == null) {
                    reply(exchange, 404, "text/plain", "not found");
                } else {
                    reply(exchange, 200, contentTypes.get(path), bytes);
                }
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> result = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return result;
        }
        for (String pair : form.split("&")) {
            int idx = pair.indexOf('=');
            String key = idx < 0 ? pair : pair.substring(0, idx);
            String value = idx < 0 ? "" : pair.substring(idx + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    public static void main(String[] args) throws Exception {
        BackEndStandIn standIn = new BackEndStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 47443).start();
        System.out.println("Back-end stand-in listening on https://" + standIn.host());
    }
}
