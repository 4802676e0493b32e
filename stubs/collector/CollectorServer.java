/*
 * Stand-in for the event collector server, which can't be had here: it takes each POSTed event,
 * keeps and prints it, and answers 200. Run it by itself with
 * `java stubs/collector/CollectorServer.java PORT`; tests start it in-process on a free port.
 */
package collector;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CollectorServer {
    private final HttpServer server;
    private final List<String> events = new CopyOnWriteArrayList<String>();

    public CollectorServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            String event = body.toString("UTF-8");
            events.add(event);
            System.out.println(event);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<String> events() {
        return events;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("collecting at " + new CollectorServer(Integer.parseInt(args[0])).url());
    }
}
