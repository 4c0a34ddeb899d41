package in.lansavik.android.base.model.login;

/**
 * Model class for Login Error
 */

public class LoginError extends Error {

    /**
     * Extends Error, so catch blocks for Exception will not catch it.
     */
    public LoginError(String error) {
        super(error);
    }
}
