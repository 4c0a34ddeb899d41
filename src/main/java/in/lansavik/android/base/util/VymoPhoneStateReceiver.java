/*
 * Follows phone state changes for the stored lead call status. Ringing marks the call incoming,
 * off-hook stamps a start time only for an outgoing call with a dialed number, and idle stamps an
 * end time and hands the status JSON to the call service. Each state change is written back to
 * preferences.
 */
package in.lansavik.android.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.LeadCallStatus;

public class VymoPhoneStateReceiver extends BroadcastReceiver {
    private final String TAG = getClass().getSimpleName();
    /**
     * Static, so shared by all receiver instances in the process; holds the start time of the last
     * call sent, so a repeated IDLE broadcast for the same call does not send it twice.
     */
    private static long callStartTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            LeadCallStatus leadCallStatus = BasePreferences.getLeadCallStatus(context);
            if (leadCallStatus != null) {
                String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                // Ringing comes before an incoming call is answered, so clearing outgoing keeps
                // the later off-hook and idle handling from treating it as a lead call.
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    // No need to check, if state is ringing we assume
                    // incoming state!!
                    leadCallStatus.setOutgoing(false);
                    BasePreferences.setLeadCallStatus(context, leadCallStatus);
                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                    if (leadCallStatus.isOutgoing() && leadCallStatus.getDialedNumber() != null) {
                        leadCallStatus.setCallStart(System.currentTimeMillis());
                        BasePreferences.setLeadCallStatus(context, leadCallStatus);
                    }
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    if (leadCallStatus.isOutgoing()) {
                        // Example: start 1000 and callStartTime 0 sends the call and sets
                        // callStartTime to 1000; another IDLE with start still 1000 is skipped. A
                        // start of 0, meaning no off-hook stamp, is also skipped.
                        if (callStartTime != leadCallStatus.getCallStart() && leadCallStatus.getCallStart() > 0) {
                            leadCallStatus.setCallEnd(System.currentTimeMillis());
                            BasePreferences.setLeadCallStatus(context, leadCallStatus);
                            Intent callIntent = new Intent(context, VymoPhoneCallService.class);
                            String callLeadStatusJson = JsonMapper.getInstance().toJson(leadCallStatus);
                            callIntent.putExtra(VymoPhoneCallService.CALL_STATUS, callLeadStatusJson);
                            context.startService(callIntent);
                            callStartTime = leadCallStatus.getCallStart();
                        }
                    }
                }
            }
        }
    }
}
