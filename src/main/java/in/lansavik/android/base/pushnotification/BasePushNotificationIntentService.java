/*
 * Handles each push that BasePushNotificationBroadcastReceiver forwards, running on a worker
 * thread. It asks GoogleCloudMessaging for the message type and logs send errors and server-side
 * deletions. Ordinary messages that carry a type key go to PushNotificationDispatcher. In every
 * case the receiver's wake lock is released at the end.
 */
package in.lansavik.android.base.pushnotification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class BasePushNotificationIntentService extends IntentService {
    private final String tag = getClass().getSimpleName();

    public BasePushNotificationIntentService() {
        this("BasePushNotificationIntentService");
    }

    public BasePushNotificationIntentService(String name) {
        super(name);
    }

    protected void onHandleIntent(Intent intent) {
        Bundle intentExtra = intent.getExtras();
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
        if (!intentExtra.isEmpty()) {
            if ("send_error".equals(messageType)) {
                Log.e(this.tag, "Send error: " + intentExtra.toString());
            } else if ("deleted_messages".equals(messageType)) {
                Log.e(this.tag, "Deleted messages on server: " + intentExtra.toString());
            } else if ("gcm".equals(messageType)) {
                if (intentExtra.containsKey("type")) {
                    PushNotificationDispatcher.dispatch(this, intentExtra);
                }
            }
        }
        // This must run for every intent, including empty or ignored ones, or the wake lock the
        // receiver took stays held.
        BasePushNotificationBroadcastReceiver.completeWakefulIntent(intent);
    }
}
