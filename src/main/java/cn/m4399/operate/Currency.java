package cn.m4399.operate;

/**
 * The game's currency: how many of its units one yuan buys, and their name.
 */
public class Currency {
    public final int ratio;
    public final String unit;

    public Currency(int ratio, String unit) {
        this.ratio = ratio;
        this.unit = unit;
    }
}
