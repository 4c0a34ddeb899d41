/*
 * Background service that posts the call status JSON carried in the CALL_STATUS extra to the ATC
 * URL once an auth cookie is restored. A non-null response triggers a CALL_FINISH_FILTER broadcast
 * so listeners can refresh; every failure is only logged and not retried.
 */
package in.lansavik.android.base.util;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import in.lansavik.android.base.network.NetworkManager;

public class VymoPhoneCallService extends IntentService {
    private static final String TAG = "VymoPhoneCallService";
    public static final String CALL_STATUS = "call_status";
    public static final String CALL_FINISH_FILTER = "in.lansavik.android.atc";

    public VymoPhoneCallService() {
        super("VymoPhoneCallService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Check if restored or auth fails
        if (intent != null && intent.hasExtra(CALL_STATUS)) {
            String callStatus = intent.getStringExtra(CALL_STATUS);
            // Without a restored auth cookie the request is not sent.
            if (!NetworkManager.restoreAuthCookie(getApplicationContext())) {
                Log.e(TAG, "No auth token");
            } else {
                String result = NetworkManager.httpPost(getApplicationContext(), BaseUrls
                        .getATCUrl(this), callStatus);
                // A null result from httpPost is treated as a network failure.
                if (result == null) {
                    Log.e(TAG, "Network error");
                } else {
                    // Broadcast update
                    sendBroadcast(new Intent(CALL_FINISH_FILTER));
                }
            }
        } else {
            Log.e(TAG, "No call status");
        }
    }
}
