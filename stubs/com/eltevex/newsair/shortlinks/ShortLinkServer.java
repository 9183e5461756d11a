// Stand-in for the short-link web service that DetailActivity.startShareLink calls
// (http://shortlinks.example/api.create.shorturl.php?url=<link>). Our own small server, not app
// code; it listens on 127.0.0.1 only, and runs point shortlinks.example at it.
package com.eltevex.newsair.shortlinks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * GET /api.create.shorturl.php?url=X stores X (the url parameter of the query, URL-decoded)
 * under a new code and answers "http://shortlinks.example/CODE" as plain text.
 * GET /CODE answers 302 to the stored X, or 404 for an unknown code.
 */
public final class ShortLinkServer {

    static final String CREATE_PATH = "/api.create.shorturl.php";
    static final String LINK_PREFIX = "http://shortlinks.example/";

    private final Map<String, String> links = new ConcurrentHashMap<String, String>();
    private final AtomicLong counter = new AtomicLong();

    private ShortLinkServer() {
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) and returns it running. */
    public static HttpServer start(int port) throws IOException {
        final ShortLinkServer service = new ShortLinkServer();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                service.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "method not allowed\n");
            return;
        }
        String path = exchange.getRequestURI().getRawPath();
        if (CREATE_PATH.equals(path)) {
            String query = exchange.getRequestURI().getRawQuery();
            String url = "";
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                if (parameter.startsWith("url=")) url = URLDecoder.decode(parameter.substring(4), StandardCharsets.UTF_8);
            }
            if (url.isEmpty()) {
                send(exchange, 400, "missing url\n");
                return;
            }
            String code = Long.toString(counter.incrementAndGet(), 36);
            links.put(code, url);
            send(exchange, 200, LINK_PREFIX + code);
            return;
        }
        String target = links.get(path.substring(1));
        if (target == null) {
            send(exchange, 404, "unknown short link\n");
            return;
        }
        exchange.getResponseHeaders().set("Location", target);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server by hand: {@code ShortLinkServer [port]}, port 80 by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = start(port);
        System.out.println("short-link server on 127.0.0.1:" + server.getAddress().getPort());
    }
}
