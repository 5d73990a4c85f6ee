package cn.m4399.operate;

import android.net.Network;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Launches the request on the given network once it becomes available;
 * the request runs in a background thread and is launched only once.
 */
class NetworkCallback implements CellularNetwork.NetworkListener {
    final CellularRequester owner;
    final NetworkRequest request;
    final CarrierInfo carrier;
    final Timeout timeout;
    private final AtomicBoolean called;

    NetworkCallback(CellularRequester owner, NetworkRequest request, CarrierInfo carrier, Timeout timeout) {
        super();
        this.owner = owner;
        this.request = request;
        this.carrier = carrier;
        this.timeout = timeout;

        called = new AtomicBoolean(false);
    }

    /**
     * When network available, begin to do requests.
     *  @param network the available network
     */
    @Override
    public void onNetworkAvailable(Network network) {
        // getAndSet makes the request run at most once even if the network is reported available
        // several times or from several threads.
        if (!called.getAndSet(true)) {
            Threads.execute(new NetworkRequestTask(this, null, request, network));
        }
    }
}
