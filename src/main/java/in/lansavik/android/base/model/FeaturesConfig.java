package in.lansavik.android.base.model;

/**
 * Unset fields default to false, false and 0. getFeaturesConfig returns exactly that when none is
 * sent.
 */
public class FeaturesConfig {

    private boolean isNextMeetingEditable;

    private boolean maskPhoneNumber;

    private int maskLength;

    public boolean isNextMeetingEditable() {
        return isNextMeetingEditable;
    }

    public boolean isMaskPhoneNumber() { return maskPhoneNumber; }

    public int getMaskLength() { return maskLength; }
}
