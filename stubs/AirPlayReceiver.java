/*
 * Stand-in for an AirPlay receiver (a device, not rebuilt here): a small HTTP server that answers
 * GET /server-info, takes POST /play (the track named by its Content-Location line) and prints each
 * track it is asked to play. Start it with: java stubs/AirPlayReceiver.java 7000
 * then set the app's AirPlay receiver to 127.0.0.1:7000.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AirPlayReceiver {
    /** The tracks asked for, in order. */
    public final List<String> played = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AirPlayReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/server-info", exchange -> answer(exchange, 200,
                "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>model</key><string>AirPlayReceiver</string></dict></plist>"));
        server.createContext("/play", this::play);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void play(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String line : body.split("\n")) {
            if (line.startsWith("Content-Location:")) {
                String track = line.substring("Content-Location:".length()).trim();
                played.add(track);
                System.out.println("AirPlayReceiver: playing " + track);
                answer(exchange, 200, "");
                return;
            }
        }
        answer(exchange, 400, "");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AirPlayReceiver receiver = new AirPlayReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 7000);
        System.out.println("AirPlayReceiver: listening on 127.0.0.1:" + receiver.getPort());
    }
}
