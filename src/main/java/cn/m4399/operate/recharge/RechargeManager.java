package cn.m4399.operate.recharge;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.PayRecord;
import cn.m4399.operate.recharge.coupon.Coupon;

/**
 * Holds what the recharge server sent: the player's coupons, the pay channels' records and the
 * recharge state. Each holder keeps what it is last given.
 */
public class RechargeManager {
    /**
     * One instance for the process, so every part reads the same holders.
     */
    private static final RechargeManager INSTANCE = new RechargeManager();

    private final Coupons coupons = new Coupons();
    private final PayRecords payRecords = new PayRecords();
    private final State state = new State();

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    public Coupons coupons() {
        return coupons;
    }

    public PayRecords payRecords() {
        return payRecords;
    }

    public State state() {
        return state;
    }

    /**
     * The player's coupons by coupon id.
     */
    public static class Coupons {
        private final Map<String, Coupon> byId = new HashMap<>();

        public void set(Map<String, Coupon> coupons) {
            // The old content is replaced, not merged, and an empty map clears it.
            byId.clear();
            byId.putAll(coupons);
        }

        public Coupon couponOf(String couponId) {
            // Returns null for an id not in the last set.
            return byId.get(couponId);
        }
    }

    /**
     * The pay channels' records by channel id.
     */
    public static class PayRecords {
        private final Map<String, PayRecord> byChannel = new HashMap<>();

        public void set(Map<String, PayRecord> records) {
            // The old content is replaced, not merged, and an empty map clears it.
            byChannel.clear();
            byChannel.putAll(records);
        }

        public PayRecord recordOf(String channelId) {
            // Returns null for a channel with no record.
            return byChannel.get(channelId);
        }
    }

    /**
     * The recharge state.
     */
    public static class State {
        /**
         * The state code the recharge server last gave.
         */
        public int code;
    }
}
