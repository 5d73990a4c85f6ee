package cn.m4399.operate.recharge.coupon;

/**
 * A coupon of the player's: it takes its value off an order of at least its threshold, in yuan,
 * until it expires.
 */
public class Coupon {
    public final int value;
    public final int threshold;
    /**
     * Time in ms at which the coupon expires.
     */
    public final long expireAt;

    public Coupon(int value, int threshold, long expireAt) {
        this.value = value;
        this.threshold = threshold;
        this.expireAt = expireAt;
    }

    public boolean isAvailable() {
        // Usable strictly before expireAt by the device clock. At expireAt exactly, the coupon has
        // expired.
        return System.currentTimeMillis() < expireAt;
    }

    /**
     * True if the coupon pays the whole order, so that nothing is left to pay.
     */
    public boolean covers(int orderMoney) {
        // Example: value 10 covers orders of 10 or less. Neither the threshold nor the expiry is
        // checked here.
        return value >= orderMoney;
    }
}
