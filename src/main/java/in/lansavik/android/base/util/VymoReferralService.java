/*
 * Background service that fetches referrals updated since the stored referrals' lastUpdated time
 * and merges the response into preferences with addReferrals. A null network result is only
 * logged, leaving the stored referrals unchanged.
 */
package in.lansavik.android.base.util;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.Referrals;
import in.lansavik.android.base.network.NetworkManager;

public class VymoReferralService extends IntentService {
    private final String TAG = getClass().getSimpleName();

    public VymoReferralService() {
        super("VymoReferralService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored referrals must exist, since their lastUpdated time builds the request URL.
        Referrals oldReferrals = BasePreferences.getReferrals(this);

        String result = NetworkManager.httpGet(getApplicationContext(),
            BaseUrls.getReferralsUrl(this, oldReferrals.getLastUpdated()));
        if (result == null) {
            Log.e(TAG, "Network error");
        } else {
            Referrals referrals = JsonMapper.getInstance().fromJson(result, Referrals.class);
            BasePreferences.addReferrals(this, referrals);
        }
    }


}
