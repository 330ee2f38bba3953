// Stand-in for the web hosts CompatGuard talks to (GitHub, Modrinth, Spiget, download hosts, a
// manual URL, the Discord webhook): a loopback file server, so that no run leaves this machine.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * GET and HEAD answer the file at FOLDER/HOST/PATH, the query left off, or 404; POST prints its
 * body and answers 204. Once served, every https:// URL the JVM opens is routed here.
 */
public final class WebStandIn {

    private static volatile Path folder;
    private static HttpServer http;

    private WebStandIn() {}

    /** Serves the folder; a later call only changes the folder. */
    public static synchronized void serve(Path webFolder) throws IOException {
        folder = webFolder;
        if (http != null) return;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", WebStandIn::answer);
        http.start();
        int port = http.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", loopback.getHostAddress(), port, "/" + url.getHost() + url.getFile()).openConnection();
            }
        });
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[web] POST " + exchange.getRequestURI() + " " + body);
            exchange.sendResponseHeaders(204, -1);
        } else {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] content = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : content.length);
                if (!method.equals("HEAD")) exchange.getResponseBody().write(content);
            }
        }
        exchange.close();
    }
}
