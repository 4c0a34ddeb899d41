/*
 * On every broadcast it receives, reloads the lead details activity given at construction with
 * that activity's current model code, then records a "lead_updated" event with update type "atc".
 */
package in.lansavik.android.base.lead;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.lansavik.android.base.util.EventManager;

public class LeadUpdateReceiver extends BroadcastReceiver {
    /**
     * Held for the receiver's lifetime, so the receiver must not outlive the activity it reloads.
     */
    final LeadDetailsActivity leadDetails;
    public LeadUpdateReceiver(LeadDetailsActivity leadDetailsActivity) {
        leadDetails = leadDetailsActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        leadDetails.reload(leadDetails.getModelCode());
        EventManager.start(leadDetails, "lead_updated").addData("update_type", "atc").record();
    }
}
