/*
 * Builds a multi-select auto-complete field whose options are the referrals kept in
 * BasePreferences, with the hint passed for two of the text arguments.
 */
package in.lansavik.android.base.util;

import android.app.Activity;
import android.os.Bundle;

import in.lansavik.android.base.preferences.BasePreferences;

/**
 * Multi-select of the referrals stored by VymoReferralService. Selecting none is allowed.
 */
public class ReferralInputField extends InputFields.MultiSelectAutoCompleteInputField {

    public ReferralInputField(Activity activity, Bundle savedInstanceState, String code, String hint) {
        // The referral list is read once, when the field is built.
        super(activity, savedInstanceState, null, code, hint, hint,
                BasePreferences.getReferrals(activity).getResults(), false, false);
    }
}
