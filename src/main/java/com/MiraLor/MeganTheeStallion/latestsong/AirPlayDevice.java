package com.MiraLor.MeganTheeStallion.latestsong;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * An AirPlay receiver that answered at host:port. play sends it a track by AirPlay's HTTP
 * POST /play, naming the track's URL.
 */
public class AirPlayDevice {
    static final int TIMEOUT_MILLISECS = 5000;

    public final String host;
    public final int port;

    public AirPlayDevice(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getName() {
        return host + ":" + port;
    }

    /**
     * Blocks until the receiver answers, so call it off the main thread.
     */
    public void play(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, "/play").openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/parameters");
            byte[] body = ("Content-Location: " + url + "\nStart-Position: 0.000000\n").getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("AirPlay receiver " + getName() + " answered " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}
