/*
 * Serves one folder's files over HTTP on the loopback address, answering 404 for any path that
 * resolves outside the folder or is not a file, and sets Content-Type from the file extension.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * STAND-IN for the app's remote hosts (the song server, the radio's stream and its status page):
 * a small HTTP server on this machine that serves the files of one folder, stubs/www by default.
 * Run: java -cp target/classes server.LocalServer [port] [folder]
 */
public final class LocalServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;

    public LocalServer(int port, final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        boolean inFolder = file.getPath().startsWith(folder.getCanonicalPath());
        if (!inFolder || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/www");
        new LocalServer(port, folder).start();
        System.out.println("Serving " + folder.getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
    }
}
