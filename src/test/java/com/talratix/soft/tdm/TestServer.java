/*
 * A local HTTP server that test code sets up per path. serve registers a Served whose fields can
 * still be changed afterwards, and each request reads them again. handle records the request,
 * looks up its path and then applies in order: delay, fixed status, byte range, gzip, and then
 * either a HEAD answer or a body, optionally without a length and in paced 64 KiB pieces. A cached
 * thread pool lets parallel segment requests run at once.
 */
package com.talratix.soft.tdm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * An HTTP server on 127.0.0.1 for the tests. A path answers its body as real servers do: a
 * "Range: bytes=a-b" request gets 206 with Content-Range and Content-Length. A path may instead
 * answer a fixed status, ignore the range, send its body without a length, or gzip it; every
 * request is recorded.
 */
public class TestServer {
    /**
     * Read again on every request, so field changes made after serve apply to the next request.
     */
    public static class Served {
        public final byte[] body;
        public String contentType = "application/octet-stream";
        public int status = 200;
        public boolean noLength;
        public boolean noRange;
        public boolean gzip;
        /**
         * Slept before any header is sent, so the client waits for the response itself.
         */
        public int delayMillis;
        /** When above 0, the body goes out in 64 KiB pieces with this pause after each. */
        public int chunkDelayMillis;

        Served(byte[] body) {
            this.body = body;
        }
    }

    /** One request as the server saw it: its method, path and headers. */
    public static class Seen {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;

        Seen(HttpExchange exchange) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            // Only the first value is returned; null means the header was absent.
            return values == null ? null : values.get(0);
        }
    }

    private final HttpServer server;
    private final Map<String, Served> paths = new ConcurrentHashMap<>();
    public final List<Seen> requests = new CopyOnWriteArrayList<>();

    public TestServer() throws IOException {
        // Port 0 takes a free port, and a backlog of 0 leaves it to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public Served serve(String path, byte[] body) {
        Served served = new Served(body);
        // Serving the same path again replaces its earlier entry.
        paths.put(path, served);
        return served;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        // A delay of 0 closes the server at once, including exchanges still running.
        server.stop(0);
    }

    /** Bytes 0..size-1 of a pattern that differs at every page, so misplaced bytes show. */
    public static byte[] data(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // i * 31 alone repeats every 256 bytes, and i / 4096 shifts each 4 KiB page: byte 0 is
            // 0, while byte 4096 is (126976 + 1) mod 256 = 1.
            bytes[i] = (byte) (i * 31 + i / 4096);
        }
        return bytes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Recorded before the lookup, so 404s and HEAD requests also appear in requests.
        requests.add(new Seen(exchange));
        Served served = paths.get(exchange.getRequestURI().getPath());
        try {
            if (served == null) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (served.delayMillis > 0) {
                Thread.sleep(served.delayMillis);
            }
            exchange.getResponseHeaders().set("Content-Type", served.contentType);
            if (served.status != 200) {
                // A fixed status ignores any range and sends no body, but still carries the
                // Content-Type.
                exchange.sendResponseHeaders(served.status, -1);
                return;
            }
            byte[] body = served.body;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (!served.noRange && range != null && range.startsWith("bytes=")) {
                // A limit of -1 keeps the trailing empty part, so "bytes=2500-" splits into "2500"
                // and "", and the end becomes 2999 for a 3000-byte body.
                String[] bounds = range.substring(6).split("-", -1);
                int start = Integer.parseInt(bounds[0]);
                // Example: "bytes=1000-1999" on 3000 bytes gives 1000 bytes, status 206 and "bytes
                // 1000-1999/3000". An end past the body is clamped to the last byte.
                int end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                byte[] part = new byte[end - start + 1];
                System.arraycopy(body, start, part, 0, part.length);
                body = part;
                status = 206;
            }
            // Compression happens after the range slice, so a ranged gzip reply carries the
            // compressed slice and its compressed length.
            if (served.gzip) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (head) {
                // A HEAD request gets the length a GET would send, set by hand because the headers
                // go out with -1.
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            // For HttpServer a length of 0 means chunked encoding, so noLength sends the body with
            // no Content-Length.
            exchange.sendResponseHeaders(status, head ? -1 : served.noLength ? 0 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int at = 0; at < body.length; at += 65536) {
                        out.write(body, at, Math.min(65536, body.length - at));
                        if (served.chunkDelayMillis > 0) {
                            // The flush pushes each piece to the client before the pause, so a
                            // client sees the download advance.
                            out.flush();
                            Thread.sleep(served.chunkDelayMillis);
                        }
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            // The client went away, as a paused download does.
        } finally {
            // Runs on every path, including the 404 and the early returns.
            exchange.close();
        }
    }
}
