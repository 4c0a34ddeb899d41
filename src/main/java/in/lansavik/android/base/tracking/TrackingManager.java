/*
 * Sends Google Analytics screen views, events and timing hits through trackers cached per
 * TrackerName in a static map. The first request for a name reads the property id from the
 * manifest meta-data, reports a missing id to Crashlytics, builds a tracker from the
 * GoogleAnalytics instance and stores it. Later requests return the stored tracker without reading
 * the manifest again. Every hit sets custom dimension 1 to the client and dimension 2 to the code
 * from BasePreferences.
 */
package in.lansavik.android.base.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.lansavik.android.base.preferences.BasePreferences;

import java.util.HashMap;

public class TrackingManager {

    /**
     * Lives for the whole process and is shared by all callers; entries are added once per name
     * and never removed.
     */
    private static HashMap<TrackerName, Tracker> trackers = new HashMap<>();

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

    private static Tracker getTracker(Context context, TrackerName trackerId) {
        // Only the first call for a name builds a tracker; later calls return it even if it was
        // built while the property id was missing.
        if (!trackers.containsKey(trackerId)) {
            String propertyId = getPropertyId(context);
            // A missing id is only reported, not fatal: the tracker is still created with null and
            // cached, so the manifest is not read again for that name.
            if (propertyId == null) {
                Crashlytics.logException(new Throwable("Google Analytics property id is missing"));
            }
            // The application context is passed, so the GoogleAnalytics instance does not keep a
            // reference to the caller's Activity.
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
            trackers.put(trackerId, analytics.newTracker(propertyId));
        }
        return trackers.get(trackerId);
    }

    private static Tracker getAppTracker(Context context) {
        return getTracker(context, TrackerName.APP_TRACKER);
    }

    public static void sendScreenView(Context context, String screenName) {
        Tracker tracker = getAppTracker(context);
        // The screen name is set on the shared tracker itself, so it also applies to later events
        // and timings sent through the same tracker.
        tracker.setScreenName(screenName);

        tracker.send(new HitBuilders.ScreenViewBuilder().
                setCustomDimension(1, BasePreferences.getClient(context)).
                setCustomDimension(2, BasePreferences.getCode(context)).
                build());
    }

    /**
     * The four floats go into custom metric slots 1 to 4, in the order of the parameters.
     */
    public static void sendEvent(Context context, String category, String action, String label, long value,
                                 float cacheProgressMetric, float networkProgressMetric,
                                 float responseSizeMetric, float responseTimeMetric) {
        Tracker tracker = getAppTracker(context);
        tracker.send(new HitBuilders.EventBuilder().
                setCategory(category).
                setAction(action).
                setLabel(label).
                setValue(value).
                setCustomMetric(1, cacheProgressMetric).
                setCustomMetric(2, networkProgressMetric).
                setCustomMetric(3, responseSizeMetric).
                setCustomMetric(4, responseTimeMetric).
                setCustomDimension(1, BasePreferences.getClient(context)).
                setCustomDimension(2, BasePreferences.getCode(context)).
                build());
    }

    /**
     * The elapsed time is sent as the timing value, and name is sent as the timing variable.
     */
    public static void sendTiming(Context context, String category, long time, String name, String label) {
        Tracker tracker = getAppTracker(context);
        tracker.send(new HitBuilders.TimingBuilder().
                setCategory(category).
                setValue(time).
                setVariable(name).
                setLabel(label).
                setCustomDimension(1, BasePreferences.getClient(context)).
                setCustomDimension(2, BasePreferences.getCode(context)).
                build());
    }
}
