/*
 * Feature switches from the login response. A default instance, which BaseLoginResponse returns
 * when none is stored, has every boolean false and both ints zero.
 */
package in.lansavik.android.base.model;

public class FeaturesConfig {

    private boolean isNextMeetingEditable;

    private boolean maskPhoneNumber;

    private int maskLength;

    private boolean featureEnabled;

    private int featureLimit;

    public boolean isNextMeetingEditable() {
        return isNextMeetingEditable;
    }

    public boolean isMaskPhoneNumber() { return maskPhoneNumber; }

    public int getMaskLength() { return maskLength; }

    public boolean isFeatureEnabled() { return featureEnabled; }

    public int getFeatureLimit() { return featureLimit; }
}
