/*
 * On an outgoing-call broadcast, updates the stored lead call status. If the dialed number ends
 * with the stored lead number, the call is marked outgoing with that number; otherwise outgoing,
 * number and both timestamps are cleared. Nothing is written when no status is stored.
 */
package in.lansavik.android.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.LeadCallStatus;

public class VymoOutGoingCallReceiver extends BroadcastReceiver {
    private final String TAG = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LeadCallStatus leadCallStatus = BasePreferences.getLeadCallStatus(context);
        if (leadCallStatus != null) {
            if (leadCallStatus.endsWithStoredNumber(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER))) {
                leadCallStatus.setOutgoing(true);
                leadCallStatus.setDialedNumber(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            } else {
                // With outgoing false and no dialed number, the phone-state receiver neither
                // stamps a start nor reports this call.
                leadCallStatus.setOutgoing(false);
                leadCallStatus.setDialedNumber(null);
                leadCallStatus.setCallStart(0);
                leadCallStatus.setCallEnd(0);
            }
            BasePreferences.setLeadCallStatus(context, leadCallStatus);
        }
    }
}
