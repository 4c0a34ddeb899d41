/*
 * Customer support contact details: a phone number and an email address.
 */
package in.lansavik.android.base.model;

public class CustomerSupport {
    private String phone;
    private String email;

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
