/*
 * Payload for changing a password, filled only through setters and never read back here: email,
 * password, old and new password, device id and the encrypted flag. encrypted stays false unless
 * setEncrypted is called, unlike LoginRequest, which forces it to true.
 */
package in.lansavik.android.base.model;

public class PasswordChangeRequest {
    private String email;
    private String password;
    private String oldPassword;
    private String newPassword;
    private String deviceId;
    private boolean encrypted;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}
