// Stand-in for the program's update server (http://updates.example/paintupd.ini, which does not
// exist). A tiny HTTP server on 127.0.0.1 that answers any GET, absolute proxy-style URIs
// included, with status 200 and two lines: the latest version text and the contact text, which
// UpdateCanvas shows. Point the program at it with -Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=<port>.
//
// usage: java -cp <stubs classes> tallavex.stub.UpdateServer [port [version [contact]]]
// port 0 (the default) picks a free port; the port in use is printed on stdout.
package tallavex.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String version = args.length > 1 ? args[1] : "2.7";
        String contact = args.length > 2 ? args[2] : "support@example";
        final byte[] body = (version + "\n" + contact + "\n").getBytes("ISO-8859-1");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        System.out.println(server.getAddress().getPort());
        System.out.flush();
    }
}
