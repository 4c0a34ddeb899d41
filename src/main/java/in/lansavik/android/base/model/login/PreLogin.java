/*
 * Carries a read-only timestamp and a pre-login request time that callers may set after
 * construction.
 */
package in.lansavik.android.base.model.login;

/**
 * Model class for Pre Login
 */

public class PreLogin {
    private long timestamp;
    private long preLoginRequestTime;

    public long getPreLoginRequestTime() {
        return preLoginRequestTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setPreLoginRequestTime(long preLoginRequestTime) {
        this.preLoginRequestTime = preLoginRequestTime;
    }
}
