package cn.m4399.operate;

/**
 * How long a carrier request may wait to connect, and then to read its answer.
 */
class Timeout {
    /**
     * One value serves both the wait to connect and the wait to read.
     */
    final int millis;

    Timeout(int millis) {
        this.millis = millis;
    }
}
