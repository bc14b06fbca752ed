/*
 * Answers whether a network is connected, using a static Context that must be set before any call.
 */
package com.evsalix.wimbojuxsumaku;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    /** The application context, handed in by AudioCacheService.onCreate. */
    static Context context;

    private NetworkUtils() {
    }

    /**
     * True when the active network is connected.
     */
    static boolean isAvailable() {
        // context must already be set, or this call fails.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
