// Stand-in for the host platform: the current request (one shared context; tests set the user).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getTraceId() {
        return "trace-" + userId;
    }
}
