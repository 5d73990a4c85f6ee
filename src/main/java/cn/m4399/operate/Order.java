package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * What the game asks to be paid, as it gave it; OrderModel keeps the state of each payment attempt
 * on top of it.
 */
public final class Order {
    /**
     * Whole yuan. The value is taken as given, with no range check.
     */
    private final int money;
    private final boolean supportExcess;
    private final String commodity;

    /**
     * @param money         the amount to pay, in whole currency units (yuan)
     * @param supportExcess true if a channel may charge more than the money, the rest going to the
     *                      player as excess
     * @param commodity     the name of what is bought, or empty for plain coins
     */
    public Order(int money, boolean supportExcess, String commodity) {
        // The fields are final, so an Order never changes after it is built.
        this.money = money;
        this.supportExcess = supportExcess;
        this.commodity = commodity;
    }

    public int money() {
        return money;
    }

    public boolean supportExcess() {
        return supportExcess;
    }

    public boolean hasCommodity() {
        // Null and "" both mean no commodity.
        return !TextUtils.isEmpty(commodity);
    }

    public String commodity() {
        return commodity;
    }

    @Override
    @NonNull
    public String toString() {
        // Shows the fields as they were given.
        return "Order{money=" + money + ", supportExcess=" + supportExcess
                + ", commodity='" + commodity + "'}";
    }
}
