/*
 * Static helpers for an Android app that read and write encrypted files and JSON in shared
 * preferences, check and report Google Play services and location-setting problems through dialogs
 * and analytics events, and build notifications, alarms and geofences. The encrypted-file pair
 * readFile and writeFile derive the same key through Security, so text written by one is read back
 * by the other. Session expiry is shared state in BasePreferences: startInactiveAlarm records the
 * last active API call time, and isItTimeToDie and getNextExpiryTime measure from it. App version
 * name and code are cached in static fields after the first successful package lookup.
 */
package in.lansavik.android.base.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.ColorResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.preferences.PreferenceStore;
import in.lansavik.android.base.location.GeofenceTransitionService;
import in.lansavik.android.base.location.VymoGeofencingClient;
import in.lansavik.android.base.model.BaseLoginResponse;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.model.Hotspot;
import in.lansavik.android.base.model.Hotspots;
import in.lansavik.android.base.model.VymoGeofence;
import in.lansavik.android.base.model.VymoLocation;
import in.lansavik.android.base.network.JsonHttpTask;
import in.lansavik.android.base.network.JsonTaskListener;
import in.lansavik.android.base.network.LogoutService;
import in.lansavik.android.base.util.security.Security;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Util {

    private static final String TAG = "Util";

    /**
     * Request code passed both to Play services resolution and to its error dialog, so the calling
     * activity can tell those results apart in its activity-result callback.
     */
    public static final int ACTIVITY_CONNECT_TO_PLAY_SERVICES = 20140414;
    public static final int ROUTE_MAPPING_NOTIFICATION_ID = 100001;

    /**
     * Upper bound, exclusive, used by isDistanceInLimit; the distance is compared in kilometres
     * after dividing the metre result by 1000.
     */
    private static final float MAXIMUM_ALLOWED_DISTANCE_IN_KM = 100;
    /**
     * Cap checked before each geofence is added in setupGeofences; the check is "size <= 95", so
     * adding stops only once the list already holds 96.
     */
    private static final int MAX_ALLOWED_GEOFENCES = 95;

    /**
     * Request code of the logout-service PendingIntent; the logout notification uses this value
     * minus one (20151124) as its notification id.
     */
    private static final int LOGOUT_SERVICE_ID = 20151125;
    /**
     * Grace period of 180,000 ms (three minutes) added to the session timeout before isItTimeToDie
     * treats a session as expired.
     */
    private static final long BUFFER_TIME = 180 * 1000;

    /**
     * Cached version name; null means not yet fetched, so a failed lookup leaves it null and the
     * next call tries again.
     */
    private static String APP_VERSION = null;
    /**
     * Cached version code with 0 as "not yet fetched"; a real version code of 0 would therefore be
     * looked up again on every call.
     */
    private static int APP_VERSION_CODE = 0;

    /**
     * Default base URL for getStaticMapUrl, used when the manifest meta-data does not override it;
     * size, center and marker parameters are appended with "&".
     */
    private static final String STATIC_MAP_URL =
            "http://maps.googleapis.com/maps/api/staticmap?"
                    + "maptype=hybrid&zoom=16&sensor=false";


    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy");
    private static final DateFormat DATE_FORMAT_SAME_YEAR = new SimpleDateFormat("EEE, dd MMM, hh:mm a");
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm a");
    
    private Util() {
        // Suppress default constructor for noninstantiability
    }

    /**
     * Reads the whole file, decrypts it and returns the plain text; returns null when the file
     * cannot be opened or reading fails.
     */
    public static String readFile(Context context, File file) {
        FileInputStream fIn;
        try {
            fIn = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(fIn));
        StringBuilder sb = new StringBuilder();
        String line = "";
        try {
            // readLine strips line terminators, so all lines are joined with nothing between them;
            // this matches writeFile, which writes the ciphertext as one unbroken string.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            // The key is derived from the context and the same fixed label that writeFile uses,
            // which is what lets the two methods round-trip data.
            return Security.decrypt(sb.toString(), Security.generateKey(context, "FILE_ENCRYPTION_KEY_PLACEHOLDER"));
        } catch (IOException e) {
            Log.e(TAG, "Error while reading file " + file.getAbsolutePath(), e);
        } finally {
            closeStream(fIn);
        }
        return null;
    }

    /**
     * Reads a raw resource as text without decryption; line breaks are dropped as in readFile, and
     * null is returned if reading fails.
     */
    public static String readRawFile(Context context, int fileId) {
        InputStream fIn = context.getResources().openRawResource(fileId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fIn));
        StringBuilder sb = new StringBuilder();
        String line = "";
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            Log.e(TAG, "Error while reading resource "
                    + context.getResources().getResourceName(fileId), e);
        } finally {
            closeStream(fIn);
        }
        return null;
    }

    /**
     * Encrypts data and writes it to file, replacing any earlier contents; returns true only when
     * encryption produced text and the write and flush succeeded.
     */
    public static boolean writeFile(Context context, File file, String data) {
        BufferedOutputStream fOut = null;
        boolean result = false;
        try {
            fOut = new BufferedOutputStream(new FileOutputStream(file));
            String cryptedData = Security.encrypt(data, Security.generateKey(context, "FILE_ENCRYPTION_KEY_PLACEHOLDER"));
            // When encryption yields null the file has already been opened and truncated by
            // FileOutputStream, but nothing is written and false is returned.
            if (cryptedData == null) {
                Log.e(TAG, "Unable to encrypt file data");
            } else {
                // getBytes uses the platform default charset for the ciphertext string.
                fOut.write(cryptedData.getBytes());
                fOut.flush();
                fOut.close();
                result = true;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Cannot open file for writing: " + file.getAbsolutePath(), e);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write to file: " + file.getAbsolutePath(), e);
        } finally {
            // Runs even after the explicit close above; closeStream tolerates an already-closed
            // stream, and on the error paths this is the only close.
            closeStream(fOut);
        }

        return result;
    }

    /**
     * Closes a stream that may be null or already closed; a failure to close is only logged.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close stream", e);
            }
        }
    }

    /**
     * Returns true only when Play services reports SUCCESS; otherwise records an analytics event
     * with the result code and the caller's class name before reporting the problem.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            EventManager.start(context, "play_service_unavailable")
                    .addData("result", resultCode)
                    .addData("context", context.getClass().getSimpleName())
                    .record();
            // An Activity can host the Play services error dialog; from a service or other context
            // the error text is only logged.
            if (context instanceof Activity) {
                showErrorDialog((Activity) context, resultCode);
            } else {
                Log.e(TAG, GooglePlayServicesUtil.getErrorString(resultCode));
            }
            return false;
        }
    }

    /**
     * Both the GPS and the network provider must be enabled; a stored preference saying GPS
     * settings are not required skips the check and returns true.
     */
    public static boolean isLocationSettingsEnabled(Context context) {
        if (BasePreferences.isGpsSettingsNotRequired(context)) {
            return true;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            EventManager.start(context, "location_settings_disabled")
                    .record();
            // From an Activity the user gets a dialog whose positive button opens the system
            // location source settings; other contexts only get the log line and the false result.
            if (context instanceof Activity) {
                showAlertDialogWithPositiveButton(
                        (Activity) context,
                        ((Activity) context).getResources().getString(StringIds.alert_dialog_title),
                        ((Activity) context).getResources().getString(StringIds.gps_disabled),
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                        null
                );
            }
            Log.e(TAG, "Location settings are not available: " + context.getClass().getSimpleName());
            return false;
        }
        return true;
    }

    /**
     * Logs the code, then, only for an Activity, shows a dialog chosen by the code; non-activity
     * callers get only the log lines.
     */
    public static void handleGeofenceConnectionFailed(Context context, int error) {
        Log.e(TAG, "Something went wrong while adding geofence. " +
                "Please report error code:-" + error + " to developer");
        if (!(context instanceof Activity)) {
            Log.e(TAG, "Error occured while adding geofence from service.");
            return;
        }
        // error is a geofence status code
        switch (error) {
            // Codes 1, 1001 and 1002 each show the same unexpected-error dialog with no target
            // action; only 1000 offers a button to the location settings screen; any other code
            // just logs.
            case 1:
                showAlertDialogWithPositiveButton(
                        (Activity) context,
                        ((Activity) context).getResources().getString(StringIds.alert_dialog_title),
                        ((Activity) context).getResources()
                                .getString(StringIds.unexpected_error),
                        null,
                        null
                );
                break;
            case 1000:
                showAlertDialogWithPositiveButton(
                        (Activity) context,
                        ((Activity) context).getResources().getString(StringIds.alert_dialog_title),
                        ((Activity) context).getResources().getString(StringIds.gps_disabled),
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                        null
                );
                break;
            case 1001:
                showAlertDialogWithPositiveButton(
                        (Activity) context,
                        ((Activity) context).getResources().getString(StringIds.alert_dialog_title),
                        ((Activity) context).getResources().getString(StringIds.unexpected_error),
                        null,
                        null
                );
                break;
            case 1002:
                showAlertDialogWithPositiveButton(
                        (Activity) context,
                        ((Activity) context).getResources().getString(StringIds.alert_dialog_title),
                        ((Activity) context).getResources().getString(StringIds.unexpected_error),
                        null,
                        null
                );
                break;
            default:
                Log.e(TAG, "Can not show any error dialog.");
            }
    }

    /**
     * Records an analytics event, then lets Play services resolve the problem when it can, falls
     * back to its error dialog, and only logs when the caller is not an Activity.
     */
    public static void handlePlayServicesConnectionFailed(Context context,
            ConnectionResult result) {
        EventManager.start(context, "play_service_error")
                .addData("result", result)
                .addData("context", context.getClass().getSimpleName())
                .record();
        if (context instanceof Activity) {
            if (result.hasResolution()) {
                try {
                    // The resolution activity reports back to the calling activity under
                    // ACTIVITY_CONNECT_TO_PLAY_SERVICES.
                    result.startResolutionForResult((Activity) context, ACTIVITY_CONNECT_TO_PLAY_SERVICES);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else {
                showErrorDialog((Activity) context, result.getErrorCode());
            }
        } else {
            Log.e(TAG, result.toString());
        }
    }

    /**
     * Builds an OK/Cancel AlertDialogFragment, records an "error_dialog" event with the message,
     * and shows the dialog only when context is an Activity; the event is recorded either way.
     */
    public static void showAlertDialogWithPositiveButton(
            Context context, String title, String message, String intentAction, String actionData) {
        AlertDialogFragment dialog = AlertDialogFragment.getInstance(
                title,
                message,
                context.getResources().getString(android.R.string.ok),
                context.getResources().getString(android.R.string.cancel));

        // intentAction is an intent action started by the positive button. Without it the dialog
        // keeps its default actions and actionData is ignored.
        if (intentAction != null) {
            dialog.setTargetPositiveAction(intentAction);
            dialog.setPositiveActionType(AlertDialogFragment.ACTION_DO_OPERATION);
            dialog.setNegativeActionType(AlertDialogFragment.ACTION_NOT_AVAILABLE);
            dialog.setPositiveActionData(actionData);
        }
        EventManager.start(context, "error_dialog")
                .addData("error", message)
                .record();
        if (context instanceof Activity) {
            dialog.show(((Activity)context).getFragmentManager(), TAG);
        }
    }

    /**
     * When Play services returns no dialog for the code, nothing is shown; otherwise the dialog is
     * wrapped in ErrorDialogFragment so the fragment manager keeps it across configuration
     * changes.
     */
    private static void showErrorDialog(Activity context, int errorCode) {
        Dialog errorDialog = GooglePlayServicesUtil
                .getErrorDialog(errorCode, context, ACTIVITY_CONNECT_TO_PLAY_SERVICES);
        if (errorDialog != null) {
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog(errorDialog);
            errorFragment.show(context.getFragmentManager(), TAG);
        }
    }

    /**
     * Binds items to the spinner with the platform's simple item and dropdown layouts; a null list
     * leaves the spinner's current adapter untouched.
     */
    public static <T> void setupSpinner(Context context, Spinner spinner, List<T> items) {
        if (items != null) {
            ArrayAdapter<T> adapter = new ArrayAdapter<T>(
                    context, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
    }

    /**
     * Reads a JSON string stored under prefName and maps it to clazz with the app's shared Gson;
     * returns null when the key is missing or the JSON does not parse.
     */
    public static <T> T getObjectFromSharedPrefs(Context context, String prefName, Class<T> clazz) {
        SharedPreferences prefs = PreferenceStore.getPreferences(context, null, null);
        String json = prefs.getString(prefName, null);
        if (json == null) {
            Log.e(TAG, "Cannot read preference " + prefName);
            return null;
        }
        try {
            return JsonMapper.getGson().fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Invalid JSON: " + json);
            return null;
        }
    }

    /**
     * Reads the sticky battery broadcast without registering a receiver and scales level by scale
     * to a percentage, e.g. level 45 and scale 100 give 45.0.
     */
    public static float getBatteryLevel(Context context){
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int currentLevel = batteryIntent.getIntExtra("level", -1);
        int scale = batteryIntent.getIntExtra("scale", -1);
        return ((float) currentLevel/ (float) scale) * 100.0f;
    }
    /**
     * Serialises obj as the declared type clazz, which matters when obj is a subclass or generic
     * and only the declared type's fields should be written; apply() saves asynchronously.
     */
    public static <T> void putObjectToSharedPrefs(Context context,
                                                  Object obj,
                                                  String prefName,
                                                  Class<T> clazz) {
        SharedPreferences prefs = PreferenceStore.getPreferences(context, null, null);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefName, JsonMapper.getGson().toJson(obj, clazz));
        editor.apply();
    }

    /**
     * Same store and key scheme as getObjectFromSharedPrefs, but Gson uses obj's runtime type.
     */
    public static void putObjectToSharedPrefs(Context context, Object obj, String key) {
        SharedPreferences prefs = PreferenceStore.getPreferences(context, null, null);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, JsonMapper.getGson().toJson(obj));
        editor.apply();
    }

    public static String dateToString(long date) {
        return dateToString(new Date(date));
    }

    public static String dateToString(Date date) {
        return DATE_FORMAT.format(date);
    }

    /**
     * Picks a label by comparing calendar fields with now: same day gives "Today " plus the
     * 12-hour time, the day before in the same year gives "Yesterday " plus the time, other days
     * this year use weekday, day, month and time, and other years use day, month and year only.
     */
    public static String dateToContextualString(long date) {
        Calendar now = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(date);
        if (dateCal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            if (dateCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                return "Today " + timeToTwelveHourString(date);
            } else if (dateCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) - 1) {
                return "Yesterday " + timeToTwelveHourString(date);
            } else {
                return DATE_FORMAT_SAME_YEAR.format(date);
            }
        } else {
            return DATE_FORMAT.format(date);
        }
    }

    public static String timeToTwelveHourString(long time) {
        return TIME_FORMAT.format(new Date(time));
    }

    /**
     * Appends size, center and marker parameters to the base map URL; for example width 300,
     * height 200 and a location at 10.5, 20.25 append
     * "&size=300x200&center=10.5,20.25&markers=10.5,20.25".
     */
    public static String getStaticMapUrl(Context context, int width, int height, VymoLocation loc) {
        String sizeParam = "size=" + width + "x" + height;
        String centerParam = "center=" + loc.getLatitude() + "," + loc.getLongitude();
        String markerParam = "markers=" + loc.getLatitude() + "," + loc.getLongitude();
        // The map service is a setting (meta-data in.lansavik.static.map.url), by default Google's.
        return getMetaData(context, "in.lansavik.static.map.url", STATIC_MAP_URL) + "&" + sizeParam + "&" + centerParam + "&" + markerParam;
    }

    /**
     * Measures the great-circle distance in metres and tests it against 100 km with a strict
     * less-than, so 99,999 m passes and exactly 100,000 m does not.
     */
    public static boolean isDistanceInLimit(double from_lat, double from_lon, double to_lat, double to_lon){
        float[] distance = new float[1];
        android.location.Location.distanceBetween(from_lat, from_lon, to_lat, to_lon, distance);
        return ((distance[0]/1000)<MAXIMUM_ALLOWED_DISTANCE_IN_KM);
    }

    /**
     * Redraws chart as two bars, value then the remainder 1 - value, and when view is given splits
     * a horizontal LinearLayout between chart and view by weight.
     */
    public static void addPercentageChart(BarChart chart, View view, float value, float barWeight, boolean isUseColor, boolean isUpdateBarWeight){
        chart.removeAllViews();
        Resources resources = chart.getResources();
        // value is a fraction; the cast truncates, so 0.425 becomes 42 and 0.999 becomes 99.
        int percentage = (int)(value * 100);
        // The percentage label, e.g. "42%", is shown only when isUpdateBarWeight is set; otherwise
        // the bar has no text.
        String valueString = isUpdateBarWeight? percentage + "%" : "";
        int color = resources.getColor(isUseColor? getPercentageColorResource(percentage) : ColorResources.bar_chart_fg);
        chart.addBar(value, color,valueString);
        chart.addBar((1.0f - value), resources.getColor(ColorResources.bar_chart_bg), "");
        if(view!=null){
            // The chart weight is floored at 0.03 so a tiny bar keeps some width; the view gets
            // the rest, 1 - barWeight, e.g. 0.01 becomes 0.03 and the view gets 0.97.
            barWeight = barWeight > 0.03? barWeight : 0.03f;
            LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, barWeight);
            chart.setLayoutParams(chartParams);
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1 - barWeight);
            view.setLayoutParams(barParams);
        }
    }

    /**
     * Bands are lower-inclusive: 29 gives percentage_0, 30 to 49 percentage_1, 50 to 69
     * percentage_2, and 70 or more percentage_3.
     */
    public static int getPercentageColorResource(int percentage){
        if(percentage<30){
            return ColorResources.percentage_0;
        }
        else if(percentage<50){
            return ColorResources.percentage_1;
        }
        else if(percentage<70){
            return ColorResources.percentage_2;
        }
        return ColorResources.percentage_3;
    }

    public static String getAppVersion(Context context) {
        if (APP_VERSION == null) {
            try {
                APP_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return APP_VERSION;
    }

    /**
     * The application's manifest meta-data value under name, as text; defValue when it is absent
     * or the package lookup fails.
     */
    public static String getMetaData(Context context, String name, String defValue) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null && ai.metaData.get(name) != null) {
                return String.valueOf(ai.metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return defValue;
    }

    /**
     * Marquee scrolling only runs while the view is selected, hence setSelected(true) after
     * setting the ellipsize mode.
     */
    public static void applyMarquee(TextView name) {
        name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        name.setSelected(true);
    }

    /**
     * Shows a short toast pinned to the top of the screen, shifted by the given x and y offsets.
     */
    public static void showErrorToast(Context context, String error, int xOff, int yOff) {
        Toast toast = Toast.makeText(context, error, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, xOff, yOff);
        toast.show();
    }

    public static int getAppVersionCode(Context context) {
        if (APP_VERSION_CODE == 0) {
            try {
                APP_VERSION_CODE = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return APP_VERSION_CODE;
    }

    /**
     * Returns the application icon resource id, or 0 when the package lookup fails;
     * showNotification uses it as the small icon.
     */
    public static int getAppLauncherIcon(Context context) {
        int icon = 0;
        try {
            icon = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Wraps one hotspot in a list so it goes through the same filtering and registration as
     * setupGeofences.
     */
    public static void setupGeofence(Context context, Hotspot hotspot) {
        List<Hotspot> hotspots = new ArrayList<>(1);
        hotspots.add(hotspot);
        setupGeofences(context, hotspots);
    }

    /**
     * Only non-manager users get geofences; each starred hotspot with a location becomes a
     * geofence keyed by the hotspot code with the radius from preferences, and the whole list is
     * registered in one call.
     */
    public static void setupGeofences(Context context, Collection<Hotspot> hotspots) {
        if (!BasePreferences.isManager(context)) {
            List<Geofence> geofences = new ArrayList<>(hotspots.size());
            for (Hotspot hotspot : hotspots) {
                if (hotspot.isStarred() && (hotspot.getLocation() != null) && geofences.size() <= MAX_ALLOWED_GEOFENCES) {
                    VymoGeofence gf = new VymoGeofence(hotspot.getCode(),
                            hotspot.getLocation().getLatitude(),
                            hotspot.getLocation().getLongitude(),
                            BasePreferences.getGeofenceRadius(context));
                    geofences.add(gf.toGeofence());
                }
            }
            VymoGeofencingClient client = new VymoGeofencingClient(context, GeofenceTransitionService.class);
            client.addGeofences(geofences);
        }
    }

    /**
     * Indexes hotspots by code; when two share a code, the later one in the results replaces the
     * earlier.
     */
    public static Map<String, Hotspot> getHotspotMap(Hotspots hotspots) {
        Map<String, Hotspot> hotspotMap = new HashMap<String, Hotspot>();
        for (Hotspot hotspot : hotspots.getResults()) {
            hotspotMap.put(hotspot.getCode(), hotspot);
        }
        return hotspotMap;
    }

    /**
     * Schedules an inexact repeating RTC alarm that starts clazz as a service every period ms from
     * now, then checks location settings, which may show a dialog.
     */
    public static void startLocationTriggerService(Context context, Class<?> clazz, long period) {
        Log.e(TAG, "setting alarm service for every " + period);
        // Request code 0 and an intent naming clazz make this PendingIntent match the one built in
        // stopLocationTriggerService, so cancel removes an alarm set earlier for the same class.
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(
                context, clazz), 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), period, pi);
        isLocationSettingsEnabled(context);
    }

    public static void stopLocationTriggerService(Context context, Class<?> clazz) {
        Log.e(TAG, "stopping alarm service");
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(
                context, clazz), 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
    }

    /**
     * Parses a JSON object into a string-to-string map; returns null for null input or JSON that
     * does not parse.
     */
    public static Map<String, String> getStrings(Context context, String json) {
        if (json == null) {
            Log.e(TAG, "Cannot convert string into Map<String, String>");
            return null;
        }
        try {
            // The anonymous TypeToken subclass keeps the generic type Map<String, String> at
            // runtime, which a plain Map.class could not.
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            return JsonMapper.getGson()
                    .fromJson(json, type);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Invalid String: " + json);
            return null;
        }
    }


    /**
     * Resource-id form; resolves the title and body strings and delegates to the full overload
     * with no launch intent.
     */
    public static void showNotification(Context context,
                                        int id,
                                        int titleId,
                                        int bodyId,
                                        boolean hideWhenClicked,
                                        boolean isOngoing,
                                        boolean isIndeterminate) {
        Util.showNotification(context, id, context.getString(titleId), context.getString(bodyId),
                hideWhenClicked, isOngoing, isIndeterminate, null);
    }

    /**
     * Resource-id form with a launch intent; resolves the strings and delegates to the full
     * overload.
     */
    public static void showNotification(Context context,
                                        int id,
                                        int titleId,
                                        int bodyId,
                                        boolean hideWhenClicked,
                                        boolean isOngoing,
                                        boolean isIndeterminate,
                                        Intent intent) {
        Util.showNotification(context, id, context.getString(titleId), context.getString(bodyId),
                hideWhenClicked, isOngoing, isIndeterminate, intent);
    }

    /**
     * String form with no launch intent; delegates to the full overload.
     */
    public static void showNotification(Context context,
                                        int id,
                                        String title,
                                        String body,
                                        boolean hideWhenClicked,
                                        boolean isOngoing,
                                        boolean isIndeterminate) {
        Util.showNotification(context, id, title, body, hideWhenClicked, isOngoing, isIndeterminate, null);
    }

    /**
     * Builds and posts a notification under id; posting again with the same id replaces the
     * earlier notification.
     */
    public static void showNotification(Context context,
                                        int id,
                                        String title,
                                        String body,
                                        boolean hideWhenClicked,
                                        boolean isOngoing,
                                        boolean isIndeterminate,
                                        Intent launchIntent) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(Util.getAppLauncherIcon(context.getApplicationContext()))
                        .setAutoCancel(hideWhenClicked)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        // A content intent is always set; without a caller intent an empty Intent is wrapped.
        if (launchIntent == null) {
            launchIntent = new Intent();
        }
        // id doubles as the PendingIntent request code so notifications with different ids keep
        // separate intents, and FLAG_CANCEL_CURRENT replaces any earlier one with the same id so
        // its extras are not reused.
        PendingIntent pi = PendingIntent.getActivity(context.getApplicationContext(), id, launchIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pi);
        if (isIndeterminate) {
            // max 0, progress 0 and indeterminate true show an indeterminate progress bar.
            builder.setProgress(0, 0, true);
        }
        Notification notification = builder.build();
        // Sound, vibration and lights are added to the built notification for every call.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        if (isOngoing) {
            // keep the notification ongoing and not clearable
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(id, notification);
    }

    /**
     * Removes the notification posted under id.
     */
    public static void stopNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(id);
    }

    /**
     * Fetches the latest config and saves it to preferences, showing a long toast for success or
     * failure on the given activity.
     */
    public static void getLatestConfig(final Activity activity) {
        new JsonHttpTask<BaseLoginResponse>(BaseLoginResponse.class,
                new JsonTaskListener<BaseLoginResponse>() {

                    @Override
                    public void onSuccess(BaseLoginResponse result) {
                        // A response carrying an error is passed to onFailure, so server-side
                        // errors and transport failures end with the same toast.
                        if (result.getError() != null) {
                            Log.e(TAG, "Error in response while downloading config");
                            onFailure(result.getError());
                        } else {
                            Log.e(TAG, "onSuccess while downloading config: " + result.toString());
                            Toast.makeText(activity, activity.getString(StringIds.settings_updated), Toast.LENGTH_LONG).show();
                            BasePreferences.saveConfig(activity, result);
                        }
                    }

                    @Override
                    public void onFailure(String errorString) {
                        Log.e(TAG, "onFailure while downloading config: " + errorString);
                        Toast.makeText(activity, activity.getString(StringIds.settings_not_downloaded), Toast.LENGTH_LONG)
                                .show();
                    }

                    @Override
                    public void onTaskEnd() {

                    }

                    @Override
                    public Activity getActivity() {
                        return activity;
                    }

                }, getConfigUrl(activity)).execute();
    }

    /**
     * Base URL plus "/config?version=" and the stored config version, e.g. version 7 gives a URL
     * ending "/config?version=7".
     */
    private static String getConfigUrl(Context context) {
        return BasePreferences.getBaseUrl(context) + "/config" + "?version="
                + BasePreferences.getPrefConfigVersion(context);
    }

    /**
     * Treats the session as expired when the clock reads earlier than the last active API call or
     * when more than timeout plus the three-minute buffer has passed; with a 1,800,000 ms timeout,
     * 2,100,000 ms idle expires and 1,920,000 ms does not.
     */
    public static boolean isItTimeToDie(Context context){
        long currentDate = System.currentTimeMillis();
        long lastValidDate = BasePreferences.getActiveApiCallTime(context);
        long inactivityPeriod = BasePreferences.getSessionTimeOut(context);
        boolean isExpired = currentDate < lastValidDate || ((currentDate-lastValidDate) > (BUFFER_TIME + inactivityPeriod));
        long expiryTime = getNextExpiryTime(context);
        // Expiry also posts the logout notification; the caller decides what else to do with the
        // returned true.
        if(isExpired){
            Log.e(TAG, "Expiring session because of invalid date or inactive for " + inactivityPeriod);
            showLogoutNotification(context);
        }
        Log.e(TAG, "Current time is " + currentDate + " and last sync time is " + lastValidDate +
                " so Vymo will expire after " + expiryTime);
        return isExpired;
    }

    /**
     * Time left before the session timeout, without the buffer: timeout 1,800,000 ms and 600,000
     * ms elapsed gives 1,200,000; the result turns negative once the timeout has passed.
     */
    public static long getNextExpiryTime(Context context){
        long currentDate = System.currentTimeMillis();
        long lastValidDate = BasePreferences.getActiveApiCallTime(context);
        long sessionTimeOut = BasePreferences.getSessionTimeOut(context);
        return sessionTimeOut - (currentDate - lastValidDate);
    }

    /**
     * Same request code and target each time, so every call refers to the same PendingIntent, and
     * FLAG_UPDATE_CURRENT keeps the existing one with fresh extras; this lets stopInactiveAlarm
     * cancel what startInactiveAlarm scheduled.
     */
    private static PendingIntent getLogoutServiceIntent(Context context){
        return PendingIntent.getService(context, LOGOUT_SERVICE_ID,
                new Intent(context, LogoutService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Posts an auto-cancelling, non-ongoing notification that relaunches the app through its
     * launcher intent.
     */
    public static void showLogoutNotification(Context context){
        Intent logoutIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK, beside the launch intent's NEW_TASK, replaces any existing task, so tapping
        // the notification relaunches the app from its launcher entry.
        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        showNotification(context,
                LOGOUT_SERVICE_ID - 1,
                context.getString(StringIds.logout_notification_title),
                context.getString(StringIds.logout_notification_msg),
                true,
                false,
                false,
                logoutIntent);
    }

    /**
     * Cancels any pending logout alarm, schedules the logout service at triggerTime, then stamps
     * now as the last active API call time that isItTimeToDie and getNextExpiryTime measure from.
     */
    public static void startInactiveAlarm(Context context, long triggerTime){
        stopInactiveAlarm(context);
        VymoSchedualTask.startTask(context, AlarmManager.RTC,
                triggerTime, getLogoutServiceIntent(context));
        BasePreferences.setActiveApiCallTime(context, System.currentTimeMillis());
    }

    public static void stopInactiveAlarm(Context context){
        VymoSchedualTask.stopTask(context, getLogoutServiceIntent(context));
    }

    /**
     * Unlike getObjectFromSharedPrefs, returns an empty list instead of null when the key is
     * missing or the JSON does not parse, so callers can iterate without a null check.
     */
    public static ArrayList<CodeName> getAutoCompleteDataList(Context context, String tag){
        SharedPreferences prefs = PreferenceStore.getPreferences(context, null, null);
        String json = prefs.getString(tag, null);
        if(json==null){
            Log.e(TAG, "Null json: " + tag);
            return new ArrayList<CodeName>();
        }
        try{
            Type type = new TypeToken<ArrayList<CodeName>>(){}.getType();
            return JsonMapper.getGson().fromJson(json, type);
        }catch (JsonSyntaxException e){
            Log.e(TAG,"Invalid Json: " + json);
            return new ArrayList<CodeName>();
        }
    }

    /**
     * Enables or disables the manifest component clazz; DONT_KILL_APP keeps the app's process
     * running while the state changes.
     */
    public static void toggleReceiver(Context context, Class<?> clazz, boolean mode) {
        ComponentName receiver = new ComponentName(context, clazz);

        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                mode ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Closes the activity with a toast when any root check succeeds; the toast is shown before
     * finish() so it outlives the activity.
     */
    public static void checkAndCloseOnRootedDevices(Activity context) {
        if ( isDeviceRooted(context) ) {
            Log.e(TAG, "Device has root access");
            Toast.makeText(context, "Not supported on Rooted Device.", Toast.LENGTH_LONG).show();
            context.finish();
        } else {
            Log.e(TAG, "Device does not has access");
        }
    }

    private static boolean isDeviceRooted(Context context) {
        // Short-circuits in order, so the cheap build-tag and file checks run before the process
        // spawn and package lookups.
        return checkForBuildTag() || checkForSU() || runCommand() || checkForSuBinaries(context);
    }

    private static boolean checkForBuildTag() {
        String buildTags = android.os.Build.TAGS;
        // Build.TAGS containing "test-keys" marks a build signed with test keys.
        return (buildTags != null && buildTags.contains("test-keys"));
    }

    private static boolean checkForSU() {
        boolean result = false;
        String[] paths = { "/system/su", "/system/bin/.ext/.su",
                "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su",
                "/data/local/xbin/su", "/data/local/bin/su" };

        // Stops at the first listed path that exists.
        for (String path : paths) {
            if (new File(path).exists()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; any other
     * outcome counts as installed.
     */
    private static boolean isPackageInstalled(final Context context, final String packageName) {
        boolean installed = true;
        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
        } catch (final PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * True as soon as one of the listed packages is installed.
     */
    private static boolean checkForSuBinaries(final Context context) {
        boolean result = false;
        final String[] packageNames = { "com.noshufou.android.su",
                "com.thirdparty.superuser", "eu.chainfire.supersu",
                "com.koushikdutta.superuser" };
        for (final String packageName : packageNames) {
            if (isPackageInstalled(context, packageName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Runs "which su" and counts any line of output as su being present; any Throwable, including
     * a missing which binary, counts as not found.
     */
    private static boolean runCommand() {
        boolean result = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(
                    new String[] { "/system/xbin/which", "su" });
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                result = true;
            } else {
                result = false;
            }
        } catch (final Throwable t) {
            result = false;
        } finally {
            // The process is destroyed in every path so the child does not linger after the check.
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }
}
