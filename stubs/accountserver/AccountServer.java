// Stand-in for the app's account server, which can't be had here: a small HTTP server on 127.0.0.1
// that answers sign-in with success and the date call with one end_date, or none. It stands for an unpaid
// account: the end date lies in the past unless a test sets another.
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class AccountServer
{
    public static String endDate = "2020-01-01";
    public static String signinError;
    private static HttpServer server;

    public static synchronized void start(String baseUrl) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(baseUrl).getPort()), 0);
        server.createContext("/signin", exchange -> answer(exchange, signinError == null
                ? "{\"success\":\"Signed in\"}" : "{\"error\":\"" + signinError + "\"}"));
        server.createContext("/date", exchange -> answer(exchange, endDate == null ? "[]"
                : "[{\"end_date\":\"" + endDate + "\"}]"));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
