// Test stand-in for the caldarix Go library's native code: the loopback HTTP endpoint that holds
// photos shared by MumbleStubClient (GET http://127.0.0.1:PORT/photo/<photoId>, image/jpeg).
package mumble;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

final class PhotoServer {
    private static final String PREFIX = "/photo/";
    private static final int MAX_PHOTOS = 64;
    private static final Map<String, byte[]> PHOTOS = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) { return size() > MAX_PHOTOS; }
    };
    private static HttpServer server;

    private PhotoServer() {
    }

    /** Keeps the photo and returns the address it is served at. */
    static synchronized String publish(String photoId, byte[] jpeg) throws IOException {
        if (server == null) server = start();
        PHOTOS.put(photoId, jpeg.clone());
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX + photoId;
    }

    private static synchronized byte[] lookup(String photoId) { return PHOTOS.get(photoId); }

    private static HttpServer start() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext(PREFIX, PhotoServer::serve);
        // The dispatcher thread inherits daemon-ness from the thread that starts the server;
        // starting it from a daemon thread keeps it from holding the JVM open.
        Thread starter = new Thread(s::start, "photo-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = lookup(exchange.getRequestURI().getPath().substring(PREFIX.length()));
            if (body == null || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
