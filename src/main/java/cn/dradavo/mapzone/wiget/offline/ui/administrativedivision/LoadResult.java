package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

/**
 * The outcome of a division query: code -1 is a failure with its message; otherwise data holds
 * what was read.
 */
public class LoadResult {
    private final int code;
    private final String message;
    private final Object data;

    public LoadResult(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
