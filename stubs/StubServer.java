/*
 * Reads the catalogue once, skipping lines that start with #, into rows split on tabs, and the
 * three handlers share that list without changing it. Search matches title or uploader ignoring
 * case and treats the token as an offset into the hits, three per page, adding the header only on
 * the first page. A collection is the set of rows whose fifth column, a comma-separated list,
 * holds the id. send writes UTF-8 and passes length -1 for an empty body.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A stand-in for the app's backend, which can't be had here: a small HTTP server on loopback, fed from
 * catalogue.tsv beside it. GET /search?q=..&token=.. pages the items whose title or uploader holds the query;
 * /items/{id} a collection; /media/{id}.mp3|.mp4 a placeholder file.
 * Run alone from the project folder: java stubs/StubServer.java 8080
 */
public class StubServer {

    static final int PAGE_SIZE = 3;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of("stubs/catalogue.tsv"));
    }

    /** Port 0 takes a free port: server.getAddress().getPort() tells which. */
    public static HttpServer start(int port, Path catalogue) throws IOException {
        List<String[]> items = new ArrayList<>();
        for (String line : Files.readAllLines(catalogue)) {
            if (!line.startsWith("#")) {
                items.add((line + "\t").split("\t", -1));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search", exchange -> {
            Map<String, String> params = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String query = params.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            if (query.isEmpty()) {
                send(exchange, 200, "{\"error\":\"empty query\"}");
                return;
            }
            List<String[]> hits = new ArrayList<>();
            for (String[] item : items) {
                if ((item[1] + "\n" + item[2]).toLowerCase(Locale.ROOT).contains(query)) {
                    hits.add(item);
                }
            }
            int from = Math.min(Integer.parseInt(params.getOrDefault("token", "0")), hits.size());
            List<String[]> page = hits.subList(from, Math.min(from + PAGE_SIZE, hits.size()));
            // Every page that is not empty gives a token; the empty page after the last one ends the paging.
            String json = "{" + (from == 0 ? "\"header\":" + quote("http://localhost/charts?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)) + "," : "")
                    + (page.isEmpty() ? "" : "\"nextPage\":{\"token\":\"" + (from + page.size()) + "\"},")
                    + "\"results\":" + toJson(page) + "}";
            send(exchange, 200, json);
        });
        server.createContext("/items/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/items/".length());
            List<String[]> collection = new ArrayList<>();
            for (String[] item : items) {
                if (("," + item[4] + ",").contains("," + id + ",")) {
                    collection.add(item);
                }
            }
            send(exchange, collection.isEmpty() ? 404 : 200, collection.isEmpty() ? "{}" : "{\"items\":" + toJson(collection) + "}");
        });
        server.createContext("/media/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/media/".length());
            for (String[] item : items) {
                if (name.equals(item[0] + ".mp3") || name.equals(item[0] + ".mp4")) {
                    send(exchange, 200, "placeholder media " + name);
                    return;
                }
            }
            send(exchange, 404, "");
        });
        server.start();
        return server;
    }

    static String toJson(List<String[]> items) {
        StringBuilder json = new StringBuilder("[");
        for (String[] item : items) {
            json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(quote(item[0])).append(",\"title\":").append(quote(item[1]))
                    .append(",\"uploader\":").append(quote(item[2])).append(",\"duration\":").append(item[3]).append("}");
        }
        return json.append("]").toString();
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
