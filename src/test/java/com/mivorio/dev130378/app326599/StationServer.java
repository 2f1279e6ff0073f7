package com.mivorio.dev130378.app326599;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A station's servers on this machine, at http://localhost:PORT/ with PORT = station number -
 * 30000: the playlist file /station.m3u naming the stream /relay, the streams /live and /relay,
 * and the stream server's status page /7.html. statusPage is what /7.html answers (null: 404).
 */
public class StationServer {

    public final int port;
    public volatile String statusPage = "<html><body>3,1,10,100,2,128,Artist - Song</body></html>";
    /** The paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    public StationServer(int station) throws Exception {
        port = station - 30000;
        // Another test run on this machine may hold the port for a while.
        long end = System.currentTimeMillis() + 60000;
        HttpServer bound = null;
        while (bound == null) {
            try {
                bound = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server = bound;
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = null;
            String type = "audio/mpeg";
            if (path.equals("/station.m3u")) {
                body = "http://localhost:" + port + "/relay\n";
                type = "audio/x-mpegurl";
            } else if (path.equals("/live") || path.equals("/relay")) {
                body = "ID3";
            } else if (path.equals("/7.html")) {
                body = statusPage;
                type = "text/html";
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
    }

    /** How many times the path was asked for. */
    public int count(String path) {
        int n = 0;
        for (String request : requests) {
            n += request.equals(path) ? 1 : 0;
        }
        return n;
    }

    public void close() {
        server.stop(0);
    }
}
