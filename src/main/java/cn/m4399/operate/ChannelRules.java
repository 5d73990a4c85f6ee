package cn.m4399.operate;

import cn.m4399.operate.recharge.RechargeManager;

/**
 * Rules of the pay channels that hold whatever the order.
 */
public class ChannelRules {
    private ChannelRules() {
    }

    /**
     * True if the recharge server marked the channel as taking no coupon; an unknown channel takes
     * coupons.
     */
    public static boolean excludesCoupon(String channelId) {
        PayRecord record = RechargeManager.getInstance().payRecords().recordOf(channelId);
        return record != null && record.excludesCoupon;
    }
}
