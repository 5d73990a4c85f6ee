package cn.m4399.operate;

/**
 * One pay channel as the recharge server sent it: its amount limits in yuan and whether it can be
 * used now.
 */
public class PayRecord {
    public final int min;
    public final int max;
    public final boolean disabled;
    /**
     * Time in ms until which the channel is suspended (e.g. under maintenance); 0 when it is not.
     */
    public final long suspendedUntil;
    /**
     * True if no coupon may be used with this channel (see {@link ChannelRules}).
     */
    public final boolean excludesCoupon;

    public PayRecord(int min, int max, boolean disabled, long suspendedUntil, boolean excludesCoupon) {
        this.min = min;
        this.max = max;
        this.disabled = disabled;
        this.suspendedUntil = suspendedUntil;
        this.excludesCoupon = excludesCoupon;
    }

    public boolean isSuspended() {
        // A value of 0 is always in the past, so the channel is not suspended.
        return System.currentTimeMillis() < suspendedUntil;
    }

    public boolean supports(int amount) {
        // Both limits are inclusive: with min 10 and max 500, both 10 and 500 pass.
        return amount >= min && amount <= max;
    }

    /**
     * The amount the channel charges for the given money: the money itself, or, when the order
     * allows excess and the money is below the channel's minimum, that minimum (min 50 for money 48
     * gives 2 of excess). A commodity changes only how the excess is shown, not the amount.
     */
    public int calcAssign(int amount, boolean supportExcess, boolean hasCommodity) {
        // Money above the maximum is not capped. With max 500, money 600 stays 600 and fails
        // supports.
        return supportExcess && amount < min ? min : amount;
    }

    /**
     * Whether the channel takes the amount it would charge for the given money.
     */
    public boolean supportsAmount(int amount, boolean supportExcess, boolean hasCommodity) {
        // With excess, money below the minimum passes because it is raised to the minimum: min 50
        // and money 48 give 50.
        return supports(calcAssign(amount, supportExcess, hasCommodity));
    }
}
