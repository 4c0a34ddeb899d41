/*
 * Forgot-password request holding a username and phone; encrypted is always false, because the
 * only constructor sets it and nothing changes it.
 */
package in.lansavik.android.base.model;

public class ForgotPasswordRequest {
    private String username;
    private String phone;
    private boolean encrypted;

    public ForgotPasswordRequest(String username, String phone) {
        this.username = username;
        this.phone = phone;
        this.encrypted = false;
    }
}
