package testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An HTTP server on 127.0.0.1 that tests start themselves, serving what each test gives it. */
public final class LocalServer implements AutoCloseable {
    /**
     * Suffix ranges such as bytes=-500 and lists of several ranges do not match, so those requests
     * get the full body with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;
    /**
     * A cached pool runs each exchange on a thread of its own, so a handler that blocks does not
     * hold up other requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** Serves body at path; with ranges, a Range request gets 206 and Content-Range, else 200. */
    public void file(String path, byte[] body, String type, boolean ranges) {
        handle(path, exchange -> send(exchange, body, type, ranges));
    }

    public void text(String path, String body, String type) {
        file(path, body.getBytes(StandardCharsets.UTF_8), type, false);
    }

    public static void send(HttpExchange exchange, byte[] body, String type, boolean ranges) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        int start = 0;
        int end = body.length - 1;
        int status = 200;
        if (ranges && m != null && m.matches()) {
            start = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                // An end past the body is clamped, so bytes=5- and bytes=5-999 on a 10-byte body
                // both serve bytes 5-9.
                end = Math.min(end, Integer.parseInt(m.group(2)));
            }
            if (start >= body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        // For example, bytes=2-5 on a 10-byte body gives 206 with Content-Range bytes 2-5/10 and a
        // length of 4.
        int length = end - start + 1;
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // HEAD passes -1, so no body is sent, but the status and Content-Range still reflect the
        // range.
        exchange.sendResponseHeaders(status, head ? -1 : length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, start, length);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        // Stops with no delay, then interrupts pool threads that are still running handlers.
        server.stop(0);
        executor.shutdownNow();
    }
}
