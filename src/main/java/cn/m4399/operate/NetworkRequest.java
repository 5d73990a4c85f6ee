package cn.m4399.operate;

/**
 * A request to a carrier's server that must go over the cellular network: its URL, and the body
 * it posts (null for a GET).
 */
class NetworkRequest {
    final String url;
    final String body;

    NetworkRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }
}
