/*
 * Stand-in for the update server, which cannot be had here: a small HTTP server on this machine that
 * serves one manifest file, read afresh at each request, at /<its file name>; any other path is 404.
 * Start: java stubs/UpdateServer.java PORT FILE, then run the app with
 * -Dofis.update.manifestUrl=http://127.0.0.1:PORT/FILE-NAME. Tests start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateServer {
    /** Requests answered so far, in this process. */
    public static final AtomicInteger requests = new AtomicInteger();

    private UpdateServer() {
    }

    /** Serves [file] on 127.0.0.1:[port] (0 picks a free port) until stopped. */
    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/" + file.getFileName())
                    && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Serving " + args[1] + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/" + Path.of(args[1]).getFileName());
    }
}
