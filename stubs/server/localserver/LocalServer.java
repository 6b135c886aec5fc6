// Stand-in for the outside servers the sample arrays name on http://localhost:8765/: the podcast
// feed's host and the live stream's server. A plain HTTP server that serves the files of
// stubs/server/files as they are (feed.xml, the stream server's statistics page 7.html, the stream
// path "live" and the feed's episodes). Built with the tests only; AppHost runs it for the start.
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public final class LocalServer {
    private LocalServer() {
    }

    /**
     * Serves the files of {@code folder} on localhost:{@code port}: GET /NAME answers the file NAME,
     * or 404. The caller stops the returned server.
     */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
        return server;
    }
}
