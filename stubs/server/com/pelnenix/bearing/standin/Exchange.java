// Part of the backend stand-in (see BackendStandIn): one HTTP request to the app's backend and
// its answer. Reads what the app sends (query, JSON body, form fields, multipart file parts, the
// Access-Token header) and writes JSON, HTML, bytes, redirects and errors back.
package com.pelnenix.bearing.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Exchange {

    final HttpExchange http;
    final String method;
    final String path;
    final Map<String, String> query = new LinkedHashMap<>();
    private byte[] body;

    Exchange(HttpExchange http) {
        this.http = http;
        this.method = http.getRequestMethod().toUpperCase();
        URI uri = http.getRequestURI();
        this.path = uri.getPath();
        parsePairs(uri.getRawQuery(), query);
    }

    /** The base of the URLs the stand-in hands out, e.g. https://localhost:8085. */
    String base() {
        String host = http.getRequestHeaders().getFirst("Host");
        return "https://" + (host != null ? host : "localhost:" + http.getLocalAddress().getPort());
    }

    String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    String param(String name) {
        return query.get(name);
    }

    byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = http.getRequestBody()) {
                body = in.readAllBytes();
            }
        }
        return body;
    }

    /** The JSON object body, or an empty object when there is none or it is not an object. */
    JsonObject json() throws IOException {
        String text = new String(body(), StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                return JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                // not JSON: treated as no body
            }
        }
        return new JsonObject();
    }

    /** Form fields of an application/x-www-form-urlencoded body. */
    Map<String, String> form() throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        parsePairs(new String(body(), StandardCharsets.UTF_8), fields);
        return fields;
    }

    /** The access token: the Access-Token header, else the access_token query parameter. */
    String accessToken() {
        String token = header("Access-Token");
        if (token == null || token.isEmpty()) {
            token = param("access_token");
        }
        return token;
    }

    /**
     * The bytes of the file part of a multipart body (the part with a filename, else the first
     * part); the whole body when it is not multipart.
     */
    byte[] uploadedFile() throws IOException {
        byte[] data = body();
        String type = header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        String boundary;
        if (at >= 0) {
            boundary = type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        } else if (data.length > 2 && data[0] == '-' && data[1] == '-') {
            // A multipart body whose header names no boundary: its first line is the delimiter.
            int end = indexOf(data, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            boundary = end < 0 ? null : new String(data, 2, end - 2, StandardCharsets.ISO_8859_1);
        } else {
            boundary = null;
        }
        if (boundary == null) {
            return data;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] chosen = null;
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(data, delimiter, partStart);
            if (next < 0 || partStart > data.length) {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
                int contentStart = headersEnd + 4;
                int contentEnd = Math.max(contentStart, next - 2);
                byte[] content = java.util.Arrays.copyOfRange(data, contentStart, contentEnd);
                if (chosen == null || headers.contains("filename=")) {
                    chosen = content;
                }
            }
            start = next;
        }
        return chosen != null ? chosen : data;
    }

    void sendJson(int status, JsonElement json) throws IOException {
        send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    void sendHtml(int status, String html) throws IOException {
        send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    void sendError(int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        sendJson(status, error);
    }

    void redirect(String location) throws IOException {
        http.getResponseHeaders().set("Location", location);
        http.sendResponseHeaders(302, -1);
        http.close();
    }

    /** Sends bytes, answering a "Range: bytes=N-" request with the rest from N (206). */
    void sendBytes(String contentType, byte[] data) throws IOException {
        String range = header("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from > 0 && from <= data.length) {
                http.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                byte[] rest = java.util.Arrays.copyOfRange(data, from, data.length);
                send(206, contentType, rest);
                return;
            }
        }
        send(200, contentType, data);
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(method)) {
            http.sendResponseHeaders(status, -1);
            http.close();
            return;
        }
        http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(data);
        }
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String escapeHtml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void parsePairs(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
