/*
 * Holds static helpers for the add forms. The only one starts VymoReferralService with an explicit
 * intent, so the fetch runs in that service rather than in the caller.
 */
package in.lansavik.android.base.util.addform;

import android.content.Context;
import android.content.Intent;

import in.lansavik.android.base.util.VymoReferralService;

/**
 * Helpers for the add forms.
 */
public class Util {

    private Util() {
    }

    /**
     * Fetches the referrals that are new since the last fetch, in the background.
     */
    public static void startReferral(Context context) {
        context.startService(new Intent(context, VymoReferralService.class));
    }
}
