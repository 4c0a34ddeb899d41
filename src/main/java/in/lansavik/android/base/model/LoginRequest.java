/*
 * Login payload of email, password, device id and a timestamp kept as text. The constructor always
 * sets encrypted to true, so every request built here carries that flag.
 */
package in.lansavik.android.base.model;

public class LoginRequest {
    private String email;
    private String password;
    private String deviceId;
    private boolean encrypted;
    private String timestamp;

    public LoginRequest(String email, String password, String deviceId, String timestamp) {
        this.email = email;
        this.password = password;
        this.deviceId = deviceId;
        this.encrypted = true;
        this.timestamp = timestamp;
    }
}
