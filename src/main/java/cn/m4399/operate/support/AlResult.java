package cn.m4399.operate.support;

/**
 * The result of an asynchronous operation: a code, a success flag, a message and optional data.
 */
public class AlResult<T> {
    public static final int CODE_OK = 200;
    public static final int CODE_BAD = 400;
    /**
     * The request never got an answer: no connection, a timeout or an I/O failure.
     */
    public static final int CODE_NETWORK_ERROR = -1;

    /**
     * Shared instances with no data. OK is a success with code 200, BAD a failure with code 400.
     */
    public static final AlResult OK = new AlResult<>(CODE_OK, true, "");
    public static final AlResult BAD = new AlResult<>(CODE_BAD, false, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /**
     * Copies another result's code, success flag and message with new data, so a failure can be
     * passed on as a result of another type.
     */
    public AlResult(AlResult<?> base, T data) {
        this(base.code, base.success, base.message, data);
    }

    public AlResult(AlResult<?> base) {
        this(base, null);
    }

    public boolean success() {
        return success;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    /**
     * Only CODE_NETWORK_ERROR counts. A server's error code, such as 400, does not.
     */
    public boolean isNetworkError() {
        return code == CODE_NETWORK_ERROR;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message=" + message + ", data=" + data + "}";
    }
}
