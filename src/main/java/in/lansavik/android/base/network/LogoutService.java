/*
 * Runs once per start: if restoreAuthCookie reports a stored session it logs, posts the logout
 * notification and logs out with reason "session_expired", then stops itself.
 */
package in.lansavik.android.base.network;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import in.lansavik.android.base.util.Util;

/**
 * Started by the inactivity alarm: logs out the stored session, which has expired.
 */
public class LogoutService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The alarm fires only after the session timeout without a successful call, as every
        // successful call re-arms it.
        if (NetworkManager.restoreAuthCookie(this)) {
            Log.e("LogoutService", "Logging out an inactive session");
            Util.showLogoutNotification(this);
            NetworkManager.getInstance().logout(this, false, true, "session_expired");
        }
        // Stopping by startId only ends the service if no newer start has arrived.
        stopSelf(startId);
        // START_NOT_STICKY: a killed process does not bring the service back with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
