/*
 * Stand-in for the remote hosts the app reads (podcast feeds, stream playlists, a stream server's
 * statistics page, files to download): a small HTTP server on this machine's loopback address
 * that serves the files of one folder. Not part of the app.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public class LocalHttpHost {
    private final HttpServer server;

    /** Serves root's files on the given port (0: any free port). */
    public LocalHttpHost(File root, int port) throws IOException {
        final String top = root.getCanonicalPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(top, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(top) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
    }

    static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
