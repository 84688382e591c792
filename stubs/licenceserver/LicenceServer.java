// Stand-in for the licence server that VerifyActivity posts its codes to, which can't be had here.
// It always refuses: it answers has_error "true" with a message naming the posted code.
// Run: java stubs/licenceserver/LicenceServer.java PORT
package licenceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class LicenceServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nfc/index.php", exchange -> {
            String code = "";
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                if (pair.startsWith("code=")) code = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
            String message = code.isEmpty() ? "No code was entered." : "The code " + code + " is not valid.";
            byte[] reply = ("{\"response\":{\"has_error\":\"true\",\"error_message\":\""
                    + message.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"server_message\":\"\"}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }
}
