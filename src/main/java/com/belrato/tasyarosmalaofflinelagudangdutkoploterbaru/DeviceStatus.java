package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Device checks for callers without a context at hand; they use the application context.
 */
final class DeviceStatus {
    /**
     * Holds static checks only and is never instantiated.
     */
    private DeviceStatus() {
    }

    /** True when external storage, which holds the cache, is mounted. */
    static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when a network connection is up. */
    static boolean isNetworkAvailable() {
        // With no application context at hand, the method reports no network instead of failing.
        Context context = AndromoApplication.getAppContext();
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // An active network that is not yet connected counts as no network.
        return info != null && info.isConnected();
    }
}
