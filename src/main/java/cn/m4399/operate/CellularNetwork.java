package cn.m4399.operate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * The cellular data network, over which a carrier request must go even while Wi-Fi is on.
 */
class CellularNetwork {

    /**
     * Asks the device for a cellular network with internet, and tells the listener each time one
     * can be used.
     */
    static void request(Context context, final NetworkListener listener) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkRequest request = new android.net.NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        manager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.onNetworkAvailable(network);
            }
        });
    }

    /**
     * Told when a cellular network can be used; the same network may be reported more than once.
     */
    interface NetworkListener {
        void onNetworkAvailable(Network network);
    }
}
