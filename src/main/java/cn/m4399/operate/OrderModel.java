/*
 * Models the pricing of one recharge order: the chosen payment channel, the amount assigned to
 * charge, and how a coupon changes what is payable. create picks the excess variant when the order
 * supports excess and the simple one otherwise; the abstract hooks decide price labels and coupon
 * eligibility for each. Coupons and pay records are looked up by id through RechargeManager on
 * every call, not held here. selectChannel resets assign and clears extra, so extras go in after
 * it, and setCurrency must precede calcPrice for orders without a commodity.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;

import java.util.HashMap;
import java.util.Map;

public abstract class OrderModel {
    public static final String KEY_KASTR = "kastr";
    public static final String KEY_KAPWD = "kapwd";

    protected Currency currency;
    protected String channelId;
    /**
     * Amount to charge on the selected channel; set by selectChannel or the setters, and compared
     * with origin.money() by the excess variant.
     */
    protected int assign;
    private String couponId;
    private String payId;
    private String mark;
    private long createAt;
    /**
     * Extra request fields; values pass through String.valueOf, so a null value is stored as the
     * text "null".
     */
    public final Map<String, String> extra = new HashMap<>();
    public final Order origin;

    public static OrderModel create(Order order) {
        return order.supportExcess()
                ? new ExcessOrderModel(order)
                : new SimpleOrderModel(order);
    }

    protected OrderModel(Order order) {
        this.origin = order;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public void setCouponAssign(String couponId, int assign) {
        this.couponId = couponId;
        this.assign = assign;
    }

    public void setAssign(int assign) {
        this.assign = assign;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
        // createAt records when the pay id was set, in epoch milliseconds.
        this.createAt = System.currentTimeMillis();
    }

    public OrderModel putExtra(String key, CharSequence value) {
        extra.put(key, String.valueOf(value));
        return this;
    }

    public String getMark() {
        return mark;
    }

    public String getPayId() {
        return payId;
    }

    public String getCouponId() {
        return couponId;
    }

    public int getAssign() {
        return assign;
    }

    public long getCreateAt() {
        return createAt;
    }

    public boolean isPaid(String payId) {
        PayRecord pr = findPayRecord(payId);
        // True only when a record exists for payId and the subclass accepts it; both variants
        // require it not disabled and supporting the order amount.
        return null != pr && isRecordPaid(pr);
    }

    public PayRecord getPayRecord() {
        // The selected channel id is the record key.
        return findPayRecord(channelId);
    }

    public boolean checkCoupon(String payId, String couponId) {
        Coupon coupon = findCoupon(couponId);
        return coupon != null && isCouponPayable(payId, coupon);
    }

    public PayItem calcPrice() {
        final Coupon coupon = findCoupon(couponId);
        // A couponId with no matching coupon falls back to the base price.
        return coupon == null ? calcBasePrice() : priceWithCoupon(coupon);
    }

    public boolean hasCoupon() {
        // Needs both a non-empty id and a coupon known to RechargeManager.
        return !TextUtils.isEmpty(couponId) && null != getCoupon();
    }

    public Coupon getCoupon() {
        return RechargeManager.getInstance().coupons().couponOf(couponId);
    }

    public boolean isCouponUsable() {
        // Usable here means the coupon alone covers the whole order amount.
        return isCouponValid(getCoupon());
    }

    public boolean isCouponEnough(int amount, Coupon coupon) {
        // For amount 50 and threshold 100 the coupon is not enough; it must also report itself
        // available.
        return null != coupon && coupon.isAvailable() && amount >= coupon.threshold;
    }

    public void selectChannel(String channel) {
        this.channelId = channel;

        final int amount = origin.money();
        // Without a usable coupon, the channel's pay record derives assign from the amount, excess
        // support and commodity flag; when the coupon covers everything, assign is the plain order
        // amount.
        if (ChannelRules.excludesCoupon(channel) || !isCouponUsable()) {
            assign = findPayRecord(channel).calcAssign(amount,
                    origin.supportExcess(), origin.hasCommodity());
        } else {
            assign = amount;
        }

        // Extras set for the previous channel are dropped on every switch.
        extra.clear();
    }

    public String getChannelId() {
        return channelId;
    }

    public int getPayable() {
        // A covering coupon makes the payable 0; otherwise its value comes off assign, e.g. assign
        // 100 and value 30 give 70.
        if (hasCoupon()) {
            if (isCouponUsable()) {
                return 0;
            }
            return assign - getCoupon().value;
        }
        return assign;
    }

    public int getStatus() {
        return RechargeManager.getInstance().state().code;
    }

    @Override
    @NonNull
    public String toString() {
        // Calls getPayable and getStatus, so printing queries RechargeManager.
        return "OrderModel{"
                + "extra=" + extra
                + ", origin=" + origin
                + ", currency=" + currency
                + ", channelId='" + channelId + '\''
                + ", assign=" + assign
                + ", payable=" + getPayable()
                + ", couponId='" + couponId + '\''
                + ", payId='" + payId + '\''
                + ", mark='" + mark + '\''
                + ", createAt='" + createAt
                + "', status=" + getStatus()
                + '}';
    }

    public abstract boolean isRecordPaid(PayRecord record);

    protected abstract PayItem priceWithCoupon(Coupon coupon);

    protected abstract PayItem calcBasePrice();

    public abstract boolean isCouponPayable(String payId, Coupon coupon);

    protected boolean isCouponValid(Coupon coupon) {
        return null != coupon && coupon.covers(origin.money());
    }

    protected final PayRecord findPayRecord(String payId) {
        return RechargeManager.getInstance().payRecords().recordOf(payId);
    }

    protected final Coupon findCoupon(String couponId) {
        return RechargeManager.getInstance().coupons().couponOf(couponId);
    }

    public boolean matchesPayable(int payable, String couponId) {
        // True whenever there is no coupon; with one, both the coupon id and the payable amount
        // must match.
        return !hasCoupon() || (TextUtils.equals(couponId, this.couponId) && payable == getPayable());
    }

    private static class SimpleOrderModel extends OrderModel {

        protected SimpleOrderModel(Order order) {
            super(order);
        }

        @Override
        public boolean isRecordPaid(PayRecord record) {
            // Simple orders only need the record to support the exact order amount.
            return !record.disabled && record.supports(origin.money());
        }

        @Override
        public PayItem priceWithCoupon(Coupon coupon) {
            // A coupon does not change the simple label.
            return calcBasePrice();
        }

        @Override
        public PayItem calcBasePrice() {
            if (origin.hasCommodity()) {
                return new PayItem(origin.commodity());
            }
            // Without a commodity the label is built from assign, currency.ratio and
            // currency.unit, so currency must already be set.
            return new PayItem(assign * currency.ratio + currency.unit);
        }

        @Override
        public boolean isCouponPayable(String payId, Coupon coupon) {
            PayRecord pr = findPayRecord(payId);
            if (pr == null || pr.disabled || pr.isSuspended()) {
                return false;
            }
            final int amount = origin.money();
            // After the record passes, the threshold must be met and either the coupon covers the
            // order or the record supports the rest, e.g. money 100 minus value 30 needs support
            // for 70.
            return isCouponEnough(amount, coupon) && (isCouponValid(coupon)
                    || pr.supports(amount - coupon.value));
        }
    }

    private static class ExcessOrderModel extends OrderModel {
        protected ExcessOrderModel(Order order) {
            super(order);
        }

        @Override
        public boolean isRecordPaid(PayRecord record) {
            return !record.disabled && record.supportsAmount(
                    origin.money(), origin.supportExcess(), origin.hasCommodity());
        }

        @Override
        public boolean isCouponPayable(String payId, Coupon coupon) {
            return canPayWithCoupon(payId, coupon);
        }

        @Override
        public PayItem priceWithCoupon(Coupon coupon) {
            if (origin.hasCommodity()) {
                return new PayItem(origin.commodity());
            }
            // Uses the order's money rather than assign, so no excess is shown when a coupon
            // applies.
            return new PayItem(origin.money() * currency.ratio + currency.unit);
        }

        @Override
        public PayItem calcBasePrice() {
            if (origin.hasCommodity()) {
                String commodity = origin.commodity();
                // Excess is how far assign exceeds the order: money 30 and assign 50 add an excess
                // of 20 to the commodity label; zero or less shows the commodity alone.
                int chargedExtra = assign - origin.money();
                if (chargedExtra > 0) {
                    return new PayItem(commodity).withExcess(chargedExtra * currency.ratio + currency.unit);
                }
                return new PayItem(commodity);
            }
            return new PayItem(assign * currency.ratio + currency.unit);
        }

        private boolean canPayWithCoupon(String payId, Coupon coupon) {
            PayRecord pr = findPayRecord(payId);
            if (pr == null || pr.disabled || pr.isSuspended()) {
                return false;
            }

            // A covering coupon passes before the threshold check, unlike in the simple variant.
            if (isCouponValid(coupon)) {
                return true;
            }
            final int amount = origin.money();
            final boolean enough = isCouponEnough(amount, coupon);
            // The remainder is checked with the order's excess and commodity flags.
            return enough && pr.supportsAmount(amount - coupon.value, origin.supportExcess(), origin.hasCommodity());
        }
    }
}
