package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks. init is called by AudioCacheService.onCreate, so isOnline works while the
 * service runs with no screen open; before any init it answers false.
 */
public final class NetworkUtils {
    private static Context sContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean isOnline() {
        ConnectivityManager manager = sContext != null ? (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
