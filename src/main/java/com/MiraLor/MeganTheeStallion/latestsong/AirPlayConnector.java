/*
 * Reads the receiver address saved by setReceiver from private preferences, probes it with GET
 * /server-info on a new background thread and posts the outcome to the main looper. Parsing,
 * connecting and timeouts all happen on that thread; only the listener calls run on the main
 * thread. A failure reaches the listener first and then onFailure.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds the AirPlay receiver at the address kept in the app's settings ("host:port"), checks that
 * it answers and tells the listener on the main thread: onConnected with the device, or onError
 * with type -1 (no receiver set, or none answering there) or -3 (the receiver refused).
 */
public class AirPlayConnector {
    /**
     * Both callbacks run on the main thread, because connect posts them through a main-looper
     * Handler.
     */
    public interface Listener {
        void onConnected(AirPlayDevice device);

        void onError(String message, int errorType);
    }

    /**
     * Also used when the port does not parse or the request fails with an IOException, such as a
     * timeout.
     */
    public static final int ERROR_NOT_FOUND = -1;
    public static final int ERROR_REFUSED = -3;

    static final String PREFS = "AirPlay";
    static final String PREF_RECEIVER = "receiver";

    /**
     * Null until setReceiver has stored a value.
     */
    public static String getReceiver(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_RECEIVER, null);
    }

    /**
     * apply writes to disk in the background, but a getReceiver call right after it already sees
     * the new value.
     */
    public static void setReceiver(Context context, String address) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_RECEIVER, address);
        editor.apply();
    }

    /**
     * Connects off the main thread; onFailure runs on the main thread after listener.onError.
     */
    public static void connect(Context context, final Listener listener, final Runnable onFailure) {
        // Read on the calling thread before the worker starts, so a later setReceiver does not
        // change an attempt already under way.
        final String address = getReceiver(context);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String message = null;
            int type = ERROR_NOT_FOUND;
            AirPlayDevice device = null;
            int colon = address == null ? -1 : address.lastIndexOf(':');
            if (colon <= 0) {
                message = "No AirPlay receiver is set";
            } else {
                try {
                    // "host:" or "host:abc" makes parseInt throw NumberFormatException, which is
                    // reported as not set.
                    device = new AirPlayDevice(address.substring(0, colon).trim(),
                            Integer.parseInt(address.substring(colon + 1).trim()));
                    HttpURLConnection connection = (HttpURLConnection) new URL("http", device.host, device.port, "/server-info").openConnection();
                    connection.setConnectTimeout(AirPlayDevice.TIMEOUT_MILLISECS);
                    connection.setReadTimeout(AirPlayDevice.TIMEOUT_MILLISECS);
                    // Opens the connection here; when nothing answers within the timeout, the
                    // IOException branch reports it.
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    // Any status outside 2xx, e.g. 403, counts as a refusal rather than an absent
                    // receiver.
                    if (code < 200 || code > 299) {
                        message = "AirPlay receiver " + address + " refused the connection (" + code + ")";
                        type = ERROR_REFUSED;
                    }
                } catch (NumberFormatException e) {
                    message = "No AirPlay receiver is set at " + address;
                } catch (IOException e) {
                    message = "No AirPlay receiver answers at " + address;
                }
            }
            final AirPlayDevice connected = device;
            final String error = message;
            final int errorType = type;
            // Final copies let the lambda capture the results.
            main.post(() -> {
                if (error == null) {
                    listener.onConnected(connected);
                } else {
                    listener.onError(error, errorType);
                    onFailure.run();
                }
            });
        }, "AirPlayConnector").start();
    }
}
