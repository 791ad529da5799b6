/*
 * Reports a connection only when ConnectivityManager has an active network that is connected; it
 * needs MusicApplication.context to be set first.
 */
package com.rentedex.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) MusicApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
