package cn.m4399.operate;

import android.net.Network;

/**
 * The cellular data network, over which a carrier request must go even while Wi-Fi is on.
 */
class CellularNetwork {

    /**
     * Told when a cellular network can be used; the same network may be reported more than once.
     */
    interface NetworkListener {
        void onNetworkAvailable(Network network);
    }
}
