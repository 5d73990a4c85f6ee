package cn.m4399.operate;

/**
 * A request to a carrier's server that must go over the cellular network.
 */
class NetworkRequest {
    /**
     * The address asked unless the task is given a location.
     */
    final String url;

    NetworkRequest(String url) {
        this.url = url;
    }
}
