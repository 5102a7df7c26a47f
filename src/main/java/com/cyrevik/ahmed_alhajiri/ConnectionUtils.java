/*
 * Reports whether the active network is connected, using an application context stored once by
 * init.
 */
package com.cyrevik.ahmed_alhajiri;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtils {
    private static Context appContext;

    // Must be called before isConnected; keeps the application context only.
    public static void init(Context context) {
        // Keeps the application context, so the static field never holds an Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Returns false when there is no active network. Calling this before init throws
     * NullPointerException, because appContext is still null.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
