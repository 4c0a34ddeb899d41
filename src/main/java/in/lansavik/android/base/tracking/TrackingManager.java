package in.lansavik.android.base.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.a_2;
import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.h;

import in.lansavik.android.base.preferences.BasePreferences;

import java.util.HashMap;

/**
 * Caches one tracker per TrackerName for the life of the process; every public send uses
 * APP_TRACKER and attaches the client at index 1 and the code at index 2.
 */
public class TrackingManager {

    private static HashMap<TrackerName, h> trackers = new HashMap<>();

    /**
     * Reads the manifest meta-data key "in.lansavik.google.analytics.token". Returns null when the
     * package lookup fails or the key is absent.
     */
    private static String getPropertyId(Context context) {
        String propertyId = null;
        try {

            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                propertyId = ai.metaData.getString("in.lansavik.google.analytics.token", null);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return propertyId;
    }

    /**
     * A tracker is built only on the first request for a name. A missing property id is only
     * reported to Crashlytics: the tracker is still built and cached, so the id is never looked up
     * again.
     */
    private static h getTracker(Context context, TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            String propertyId = getPropertyId(context);
            if (propertyId == null) {
                Crashlytics.logException(new Throwable("Google Analytics property id is missing"));
            }
            // The application context is used because the result is held in a static map, beyond
            // any one Activity.
            a_2 analytics = a_2.a(context.getApplicationContext());
            h t = analytics.a(propertyId);
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    private static h getAppTracker(Context context) {
        return getTracker(context, TrackerName.APP_TRACKER);
    }

    public static void sendScreenView(Context context, String screenName) {
        h tracker = getAppTracker(context);
        tracker.a(screenName);

        tracker.a(new e().
                a(1, BasePreferences.getClient(context)).
                a(2, BasePreferences.getCode(context)).
                a());
    }

    /**
     * The four float metrics go to indices 1 to 4. Client and code then go to indices 1 and 2 of a
     * separate call family, the same as in the other sends.
     */
    public static void sendEvent(Context context, String category, String action, String label, long value,
                                 float clientMetric, float codeMetric,
                                 float eventValueMetric, float responseTimeMetric) {
        h tracker = getAppTracker(context);
        tracker.a(new c().
                a(category).
                b(action).
                c(label).
                a(value).
                a(1, clientMetric).
                a(2, codeMetric).
                a(3, eventValueMetric).
                a(4, responseTimeMetric).
                a(1, BasePreferences.getClient(context)).
                a(2, BasePreferences.getCode(context)).
                a());
    }

    public static void sendTiming(Context context, String category, long time, String name, String label) {
        h tracker = getAppTracker(context);
        tracker.a(new f().
                b(category).
                a(time).
                a(name).
                c(label).
                a(1, BasePreferences.getClient(context)).
                a(2, BasePreferences.getCode(context)).
                a());
    }
}
