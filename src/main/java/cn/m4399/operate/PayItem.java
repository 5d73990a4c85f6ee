package cn.m4399.operate;

/**
 * The price text of an order, with the excess the player gets on top of it when there is one.
 */
public class PayItem {
    public final String text;
    /**
     * The excess as text, or null when there is none.
     */
    public final String excess;

    public PayItem(String text) {
        this(text, null);
    }

    private PayItem(String text, String excess) {
        this.text = text;
        this.excess = excess;
    }

    /**
     * A new item is returned and this one is left unchanged, so the text is shared.
     */
    public PayItem withExcess(String excessText) {
        return new PayItem(text, excessText);
    }
}
