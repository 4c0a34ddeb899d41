/*
 * Carries a notification tap, from the system notification or the in-app list, to
 * PushNotificationActions. createIntent serializes the notification to JSON along with the chosen
 * button index and the dismiss flag. onHandleIntent reads them back on a worker thread and calls
 * performAction. createPendingIntent wraps the same intent for a notification's content and its
 * action buttons.
 */
package in.lansavik.android.base.pushnotification;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.model.PushNotification;

public class PushNotificationHandlerService extends IntentService {
    private final String tag = getClass().getSimpleName();

    public PushNotificationHandlerService() {
        super("PushNotificationHandlerService");
    }

    /**
     * The dismiss flag is stored under track-me. In performAction it decides whether track URLs
     * are requested.
     */
    public static Intent createIntent(Context context, PushNotification pushNotification, int which, boolean dismiss) {
        Intent intent = new Intent(context, PushNotificationHandlerService.class);
        String data = JsonMapper.getInstance().toJson(pushNotification);
        intent.putExtra("data", data);
        intent.putExtra("which-button", which);
        intent.putExtra("track-me", dismiss);
        return intent;
    }

    public static PendingIntent createPendingIntent(Context context, PushNotification pushNotification, int which, boolean dismiss, int code) {
        Intent intent = createIntent(context, pushNotification, which, dismiss);
        // FLAG_CANCEL_CURRENT: an earlier pending intent with the same code is cancelled and
        // replaced, so callers pass a distinct code per target.
        return PendingIntent.getService(context.getApplicationContext(), code, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("data")) {
                String data = intent.getStringExtra("data");
                // Missing extras default to the body action (-1) with tracking on. Intents without
                // data are ignored.
                int which = intent.getIntExtra("which-button", -1);
                boolean dismiss = intent.getBooleanExtra("track-me", true);
                PushNotification notification = JsonMapper.getInstance().fromJson(data, PushNotification.class);
                PushNotificationActions.performAction(this, notification, which, dismiss);
            }
        }
    }
}
