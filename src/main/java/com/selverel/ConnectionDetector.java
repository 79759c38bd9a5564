/*
 * Answers whether the device is online by asking the system ConnectivityManager, through the
 * Context given at construction, each time it is called.
 */
package com.selverel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

    private final Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    /** True when the active network is connected. */
    public boolean isConnectingToInternet() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return network != null && network.isConnected();
    }
}
