package cn.m4399.operate.provider;

/**
 * The signed-in user as the SDK knows it.
 */
public class UserModel {
    /**
     * An empty uid means nobody is signed in; AccountProvider.isLoggedIn() checks it.
     */
    public String uid = "";
    /**
     * The account's state token, sent with the requests made for this user.
     */
    public String state = "";
    /**
     * Real-name state: 1 verified, 0 rejected, 2 failed, others under review.
     */
    public int validateState;
    /**
     * 2 once a phone is bound.
     */
    public int phoneBound;
}
