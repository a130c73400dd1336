/*
 * Connectivity check through the system ConnectivityManager, which is fetched once at
 * construction.
 */
package y1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The package server the home list downloads from.
 */
public class MapItem {
    private final ConnectivityManager connectivity;

    public MapItem(Context context) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Whether the device has a connected network now.
     */
    public boolean isAvailable() {
        // getActiveNetworkInfo is null when there is no active network, which counts as
        // unavailable; a network that is still connecting also counts as unavailable.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
