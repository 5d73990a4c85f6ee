/*
 * Checks how an order is priced and which coupons and pay channels it may use, without an Android
 * runtime. The @Before method fills the RechargeManager singleton with coupons and pay records,
 * which each OrderModel looks up by id. order() wraps an Order in a model whose Currency turns
 * yuan into coins at 10 per yuan; the asserts show 50 yuan as "500coins". After changing the
 * coupon, each test selects the channel again before it reads the payable amount or the price.
 */
package cn.m4399.operate;

import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OrderModelTest {
    /**
     * This is a far-off time. As a coupon's last argument it keeps the coupon usable; 'old' gets 1
     * instead and is refused. As a record's fourth argument it makes 'paused' refuse coupons.
     */
    private static final long NEVER = Long.MAX_VALUE;

    /**
     * What the recharge server would have sent: coupons and channels in yuan.
     */
    @Before
    public void serverData() {
        Map<String, Coupon> coupons = new HashMap<>();
        coupons.put("ten", new Coupon(10, 40, NEVER));
        coupons.put("two", new Coupon(2, 5, NEVER));
        coupons.put("big", new Coupon(100, 200, NEVER));
        coupons.put("old", new Coupon(10, 0, 1));
        Map<String, PayRecord> records = new HashMap<>();
        records.put("bank", new PayRecord(1, 1000, false, 0, false));
        // The 50 here is why a 48-yuan order with excess is assigned 50 on the wallet.
        records.put("wallet", new PayRecord(50, 500, false, 0, false));
        // This matches the wallet except for its last argument; the first test shows that this
        // keeps the assign at 50 even when a coupon exceeds the order.
        records.put("card", new PayRecord(50, 500, false, 0, true));
        records.put("off", new PayRecord(1, 1000, true, 0, false));
        records.put("paused", new PayRecord(1, 1000, false, NEVER, false));
        // Models read these through the singleton, so resetting them here gives every test the
        // same data.
        RechargeManager.getInstance().coupons().set(coupons);
        RechargeManager.getInstance().payRecords().set(records);
    }

    private static OrderModel order(int money, boolean excess, String commodity) {
        OrderModel model = OrderModel.create(new Order(money, excess, commodity));
        model.setCurrency(new Currency(10, "coins"));
        return model;
    }

    @Test
    public void pricesAnOrderWithExcessAndCoupons() {
        // Excess is on and a commodity is named. On the wallet the order is raised from 48 to 50,
        // and the 2 yuan over shows as 20 coins of excess.
        OrderModel model = order(48, true, "礼包");
        model.putExtra(OrderModel.KEY_KASTR, "1234");
        model.selectChannel("wallet");
        assertEquals(50, model.getAssign());
        // Selecting a channel empties the extras put just before it, so extras only survive if
        // they are put after the channel is chosen.
        assertTrue(model.extra.isEmpty());
        PayItem price = model.calcPrice();
        assertEquals("礼包", price.text);
        assertEquals("20coins", price.excess);
        assertEquals(50, model.getPayable());

        model.setCouponId("ten");
        model.selectChannel("wallet");
        // 'ten' takes 10 off, 50 - 10 = 40, and the excess text then disappears.
        assertEquals(40, model.getPayable());
        assertEquals("礼包", model.calcPrice().text);
        assertNull(model.calcPrice().excess);

        model.setCouponId("big");
        model.selectChannel("wallet");
        // 'big' takes 100 off, more than the order, so the assign falls back to the order's 48 and
        // nothing is payable.
        assertEquals(48, model.getAssign());
        assertEquals(0, model.getPayable());
        model.selectChannel("card");
        assertEquals(50, model.getAssign());
    }

    @Test
    public void excessModelShowsCoinsOfTheMoneyWithACoupon() {
        OrderModel model = order(48, true, "");
        model.selectChannel("wallet");
        assertEquals("500coins", model.calcPrice().text);
        model.setCouponId("ten");
        model.selectChannel("wallet");
        // With a coupon, the text shows the order's 48 yuan (480 coins) rather than the 50-yuan
        // assign.
        assertEquals("480coins", model.calcPrice().text);
        assertEquals(40, model.getPayable());
    }

    @Test
    public void simpleModelPricesTheAssignWithOrWithoutACoupon() {
        OrderModel model = order(6, false, null);
        model.selectChannel("bank");
        assertEquals("60coins", model.calcPrice().text);
        assertEquals(6, model.getPayable());

        model.setCouponId("two");
        model.selectChannel("bank");
        assertEquals("60coins", model.calcPrice().text);
        // Without excess the assign stays at the order's 6 yuan. The coupon changes only the
        // payable amount, 6 - 2 = 4, and not the 60-coin text.
        assertEquals(4, model.getPayable());

        model.setCouponId("big");
        model.selectChannel("bank");
        assertEquals(0, model.getPayable());
        // A commodity name replaces the coin text.
        assertEquals("礼包", order(6, false, "礼包").calcPrice().text);
    }

    @Test
    public void checksCouponsAndPayments() {
        OrderModel model = order(48, true, null);
        assertTrue(model.checkCoupon("bank", "ten"));
        assertTrue(model.isPaid("bank"));
        assertFalse(model.isPaid("off"));
        assertFalse(model.isPaid("nope"));
        assertTrue(model.isCouponEnough(48, RechargeManager.getInstance().coupons().couponOf("ten")));
        // 'ten' is enough at 48 but not at 30, so its second number, 40, acts as a floor.
        assertFalse(model.isCouponEnough(30, RechargeManager.getInstance().coupons().couponOf("ten")));
        assertFalse(model.isCouponEnough(48, RechargeManager.getInstance().coupons().couponOf("old")));

        assertFalse(model.hasCoupon());
        assertTrue(model.matchesPayable(1, null));
        model.setCouponId("ten");
        model.selectChannel("bank");
        assertTrue(model.hasCoupon());
        // With 'ten' on bank, 48 - 10 = 38 matches. The full 48, or the same amount with another
        // coupon id, does not.
        assertTrue(model.matchesPayable(38, "ten"));
        assertFalse(model.matchesPayable(48, "ten"));
        assertFalse(model.matchesPayable(38, "two"));

        model.putExtra(OrderModel.KEY_KAPWD, null);
        // A null extra is stored as the text "null".
        assertEquals("null", model.extra.get(OrderModel.KEY_KAPWD));
    }

    @Test
    public void recordsAndThresholdsRefuseCoupons() {
        // Every refusal below is checked with excess both off and on.
        for (boolean excess : new boolean[]{false, true}) {
            OrderModel model = order(55, excess, null);
            assertFalse(model.checkCoupon("off", "ten"));
            assertFalse(model.checkCoupon("paused", "ten"));
            assertFalse(model.checkCoupon("nope", "ten"));
            assertFalse(model.checkCoupon("bank", "nope"));
            assertFalse(model.checkCoupon("bank", "old"));
            // 45 left is below the wallet's minimum; with excess it is raised to 50.
            assertEquals(excess, model.checkCoupon("wallet", "ten"));
            // A coupon covering the order skips its threshold only with excess.
            assertEquals(excess, model.checkCoupon("bank", "big"));
            assertEquals(excess, order(48, excess, null).isPaid("wallet"));
        }
    }
}
