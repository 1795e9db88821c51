/*
 * Answers connectivity questions from a stored application Context through the system
 * ConnectivityManager, with no network state of its own. Every answer is recomputed from the
 * currently active network, so results can change between calls.
 */
package com.valterio.alanwalker.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network. Its callers have no Context, so init must be called
 * once (AudioCacheService.onCreate does); until then every answer is false.
 */
public final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    public static void init(Context context) {
        // Keeps the application context, not the caller's, so no screen is held for the life of
        // the process.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        // Before init there is no context to ask, so every public check returns false.
        if (appContext == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts the same as having no active network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when the active network is connected; downloads need it.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when cached files may be scanned and kept flagged: a network is connected, as the
     * screens' cache sync reads it.
     */
    public static boolean isNetworkAllowed() {
        return isAvailable();
    }

    /**
     * True when the active connected network is wifi; queued downloads start only then.
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        // A connected network of any other type, such as mobile, returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
