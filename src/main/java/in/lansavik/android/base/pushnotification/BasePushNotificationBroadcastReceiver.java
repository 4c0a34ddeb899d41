/*
 * Hands every incoming push broadcast to BasePushNotificationIntentService under a wake lock, so
 * the device stays awake until that service finishes and releases the lock.
 */
package in.lansavik.android.base.pushnotification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class BasePushNotificationBroadcastReceiver extends WakefulBroadcastReceiver {
    private final String tag = getClass().getSimpleName();

    public void onReceive(Context context, Intent intent) {
        Log.e(this.tag, "onReceive has been called.");
        ComponentName cname = new ComponentName(context.getPackageName(), BasePushNotificationIntentService.class.getName());
        // The incoming intent, with its extras, is retargeted at the service. The wake lock is
        // released later by the service's call to completeWakefulIntent.
        startWakefulService(context, intent.setComponent(cname));
        setResultCode(Activity.RESULT_OK);
    }
}
