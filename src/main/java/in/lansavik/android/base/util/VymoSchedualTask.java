package in.lansavik.android.base.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import java.util.Calendar;

/**
 * This class is a wrapper for AlarmManager, which is used to schedule a background job for later.
 */
public class VymoSchedualTask {

    // Converts the given time into a calendar time used to schedule the job.
    private static long getAlarmTime(long date) {

        // The Calendar round trip returns its input unchanged (1000 gives 1000). So date must
        // already be the trigger time in the clock that alarmType uses.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        return c.getTimeInMillis();
    }


    public void startRepeatingTask(Context context, int alarmType, long date,
                                   long intervalMilliSeconds, PendingIntent op) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Inexact repeating lets the system shift and batch triggers, so the interval is not
        // exact.
        am.setInexactRepeating(alarmType, getAlarmTime(date), intervalMilliSeconds, op);
    }

    public static void startTask(Context context, int alarmType, long date, PendingIntent op) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Setting an alarm with a PendingIntent already in use replaces the earlier alarm.
        am.set(alarmType, getAlarmTime(date), op);
    }

    public static void stopTask(Context context, PendingIntent op) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancels every alarm that matches op.
        if (am != null) {
            am.cancel(op);
        }
    }

}
