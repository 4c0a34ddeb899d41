/*
 * Singleton helper that sends HTTP GET and POST requests through HttpURLConnection with the app
 * version added to the query, moves an auth_token cookie between the process-wide CookieManager
 * and a preference store, and tears down session state on logout. Both request methods are static
 * and read the timeouts that the instance setters write into static fields. Network failures are
 * logged and recorded as error_network events through logNetworkError. Logout either runs the
 * local teardown at once, or first calls the server's /logout endpoint through JsonHttpTask and
 * runs it from that task's callbacks.
 */
package in.lansavik.android.base.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.preferences.PreferenceStore;
import in.lansavik.android.base.location.VymoContinuousLocationClient;
import in.lansavik.android.base.location.VymoGeofencingClient;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.I18nConfig;
import in.lansavik.android.base.model.VymoCookie;
import in.lansavik.android.base.util.BootCompletedReceiver;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.I18nUtil;
import in.lansavik.android.base.util.TimeChangedReceiver;
import in.lansavik.android.base.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class NetworkManager {
    /**
     * Upper bound on POST attempts; only an EOFException counts as a failed attempt, so other
     * errors end the loop after one try.
     */
    private static final int MAX_RETRY = 3;
    /**
     * Created lazily by getInstance; the instance's only state is the two classes that
     * performLogout reads.
     */
    private static NetworkManager instance = null;

    /**
     * Set by the caller; performLogout stops location tracking or removes geofences with these
     * classes, and skips that step when a class is null.
     */
    private Class locationClass;
    private Class geofenceClass;

    /**
     * Static although they are set through instance setters, so every request shares them; while
     * left at 0, HttpURLConnection treats the timeout as infinite.
     */
    private static int connectTimeout;
    private static int readTimeout;

    private NetworkManager() {
    }

    public static NetworkManager getInstance() {
        if (instance == null)
            instance = new NetworkManager();

        return instance;
    }

    static {
        // Installs a CookieManager as the JVM default only when none exists, so HttpURLConnection
        // requests store and send cookies and getCookieManager has a store to cast and read.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    public void setLocationClass(Class locationClass) {
        this.locationClass = locationClass;
    }

    public Class getLocationClass() {
        return locationClass;
    }

    public void setGeofenceClass(Class geofenceClass) {
        this.geofenceClass = geofenceClass;
    }

    public Class getGeofenceClass() {
        return geofenceClass;
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    /**
     * Returns the response body with its lines joined, or null on a malformed URL, no
     * connectivity, a timeout or any IO error; HttpURLConnection throws from getInputStream on
     * error statuses, so those statuses also end in null.
     */
    public static String httpGet(final Context context, String url) {
        int version = Util.getAppVersionCode(context);
        if (version > 0) {
            if (!url.contains("?"))
                url += "?";
            url += "&v=" + Util.getAppVersionCode(context);
        }
        URL urlObj;

        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            Log.e("Network", "Invalid URL " + url);
            logNetworkError(context, url, "GET", "Invalid URL");
            return null;
        }

        HttpURLConnection connection = null;
        try {
            // Checking before opening makes an offline device fail fast through the IOException
            // branch, which records "Network not available" as the event's error.
            if (!NetworkConnectivity.isConnected(context))
                throw new IOException("Network not available");
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setUseCaches(false);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder builder = new StringBuilder();
            String s;
            // readLine strips line terminators, so a multi-line body comes back as one line with
            // no separators.
            while ((s = reader.readLine()) != null) {
                builder.append(s);
            }

            return builder.toString();
        } catch (SocketTimeoutException e) {
            Log.e("Network", "Socket time out while fetching URL " + url, e);
            logNetworkError(context, url, "GET", e.getMessage());
        } catch (IOException e) {
            Log.e("Network", "Error while fetching URL " + url, e);
            logNetworkError(context, url, "GET", e.getMessage());
        } finally {
            // Runs on the success return as well, so the connection is released on every path.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Sends data as a JSON body and returns the response text, trying up to MAX_RETRY times;
     * returns null when every attempt fails or a non-EOF error occurs.
     */
    public static String httpPost(Context context, String url, String data) {
        int version = Util.getAppVersionCode(context);
        if (version > 0) {
            if (!url.contains("?"))
                url += "?";
            url += "&v=" + Util.getAppVersionCode(context);
        }
        URL urlObj;

        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            Log.e("Network", "Invalid URL " + url);
            logNetworkError(context, url, "POST", "Invalid URL");
            return null;
        }

        String result = null;
        int retries = 0;
        // Success stores the body and breaks; an EOF increments retries and loops again; a timeout
        // or other IO error breaks with result still null. Three EOFs in a row give retries 1, 2,
        // 3, the loop ends and null is returned.
        while (retries < MAX_RETRY) {
            if (retries > 0) {
                Log.e("Network", "Retrying...");
            }

            HttpURLConnection connection = null;
            try {
                if (!NetworkConnectivity.isConnected(context))
                    throw new IOException("Network not available");

                connection = (HttpURLConnection) urlObj.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Connection", "close");
                connection.setDoOutput(true);
                // The body is streamed in chunks of data.length(), so no Content-Length is sent;
                // an empty string gives a chunk length of 0, which HttpURLConnection replaces with
                // its default length.
                connection.setChunkedStreamingMode(data.length());
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);

                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                out.write(data.getBytes());
                out.flush();
                out.close();
                InputStream input;
                // Only status 200 reads the input stream; any other status, including other 2xx
                // codes, reads the error stream, so a non-200 body is still returned as a result
                // and the caller cannot tell it apart.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    input = connection.getInputStream();
                } else {
                    input = connection.getErrorStream();
                }
                // A failure without a body has no error stream; it is handled as an IO failure.
                if (input == null) {
                    throw new IOException("No response body: " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                StringBuilder builder = new StringBuilder();
                String s;
                while ((s = reader.readLine()) != null) {
                    builder.append(s);
                }

                Log.e("Network", url + " " + connection.getResponseCode());

                result = builder.toString();
                break;
            } catch (EOFException e) {
                // Only an EOF is retried; every other failure gives up at once
                retries++;
                Log.e("Network", String.format("Attempt %d cause EOFException while posting URL %s", retries, url));
                logNetworkError(context, url, "POST", e.getMessage());
            } catch (SocketTimeoutException e) {
                Log.e("Network", "Socket time out while posting URL " + url, e);
                logNetworkError(context, url, "POST", e.getMessage());
                break;
            } catch (IOException e) {
                Log.e("Network", "Error while posting URL: " + url, e);
                logNetworkError(context, url, "POST", e.getMessage());
                break;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // Reached only when every attempt ended in an EOF; result is null in that case.
        if (retries >= MAX_RETRY)
            Log.e("Network", "Aborting");

        return result;
    }

    private static CookieManager getCookieManager() {
        // The cast depends on the static initializer having installed a CookieManager as the
        // default handler.
        return (CookieManager) CookieHandler.getDefault();
    }

    /**
     * Saves only the first OkHttp cookie named auth_token, storing the given url as its base URL;
     * other cookies are ignored, and an empty list saves nothing.
     */
    public static void saveCookies(Context context, String url, List<Cookie> list) {
        for (Cookie cookie : list) {
            if ("auth_token".equals(cookie.name())) {
                saveAuthCookie(context, new VymoCookie(cookie.domain(), url, cookie.value()));
                break;
            }
        }
    }

    /**
     * Writes the cookie as JSON under auth_token, where apply stores it asynchronously, then adds
     * it to the in-memory store so the running process sends it without calling restoreAuthCookie.
     */
    public static void saveAuthCookie(Context context, VymoCookie vymoCookie) {
        SharedPreferences.Editor editor =
                PreferenceStore.getPreferences(context, null, null).edit();
        editor.putString("auth_token", JsonMapper.getInstance().toJson(vymoCookie));
        editor.apply();
        addCookieToStore(vymoCookie);
    }

    /**
     * Builds a version-0 cookie with path "/" so that it is sent for every path on its domain;
     * returns false and adds nothing when the base URL is not a valid URI, and saveAuthCookie
     * ignores the result.
     */
    private static boolean addCookieToStore(VymoCookie vymoCookie) {
        URI uri;
        try {
            uri = new URI(vymoCookie.getBaseUrl());
        } catch (URISyntaxException e) {
            Log.e("Network", "URI syntax exception ", e);
            return false;
        }
        HttpCookie cookie = new HttpCookie("auth_token", vymoCookie.getValue());
        cookie.setDomain(vymoCookie.getDomain());
        cookie.setPath("/");
        cookie.setVersion(0);
        getCookieManager().getCookieStore().add(uri, cookie);

        return true;
    }

    /**
     * Works the opposite way to saveAuthCookie: copies the auth_token cookie for url from the
     * in-memory store into preferences. Nothing is written when the URI is invalid or no such
     * cookie exists.
     */
    public static void persistAuthCookie(Context context, String url) {
        SharedPreferences.Editor editor =
                PreferenceStore.getPreferences(context, null, null).edit();
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Log.e("Network", "URI syntax exception ", e);
            return;
        }
        List<HttpCookie> cookies = getCookieManager().getCookieStore().get(uri);
        for (HttpCookie cookie : cookies) {
            if ("auth_token".equals(cookie.getName())) {
                VymoCookie vymoCookie = new VymoCookie(cookie.getDomain(), url, cookie.getValue());
                editor.putString("auth_token", JsonMapper.getInstance().toJson(vymoCookie));
                editor.apply();
                break;
            }
        }
    }

    /**
     * Rebuilds the saved auth_token cookie in the same way as addCookieToStore. Returns true once
     * it is added, and false when nothing is saved or the stored base URL is not a valid URI.
     */
    public static boolean restoreAuthCookie(Context context) {
        String savedCookie = PreferenceStore.getPreferences(context, null, null)
                .getString("auth_token", null);

        if (savedCookie != null) {
            VymoCookie vymoCookie = JsonMapper.getInstance().fromJson(savedCookie, VymoCookie.class);

            URI uri;
            try {
                uri = new URI(vymoCookie.getBaseUrl());
            } catch (URISyntaxException e) {
                Log.e("Network", "URI syntax exception ", e);
                return false;
            }
            HttpCookie cookie = new HttpCookie("auth_token", vymoCookie.getValue());
            cookie.setDomain(vymoCookie.getDomain());
            cookie.setPath("/");
            cookie.setVersion(0);
            getCookieManager().getCookieStore().add(uri, cookie);

            return true;
        }

        return false;
    }

    private static void removeGeofences(Context context, Class geofenceCls) {
        Log.e("Network", "Removing all geofences");
        VymoGeofencingClient vymoGeofencingClient = new VymoGeofencingClient(context, geofenceCls);
        vymoGeofencingClient.removeGeofences();
    }

    private static void stopLocationUpdates(Context context, Class locationCls) {
        Log.e("Network", "Stopping continuous location updates");
        VymoContinuousLocationClient.stopTracking(context, locationCls);
    }

    /**
     * Clears the default preferences and three named files, one of whose names includes the
     * EventManager token.
     */
    private void clearPreferences(Context context) {
        String[] preferences = new String[]{"features", "apiCallPref", "com.mixpanel.android.mpmetrics.MixpanelAPI_" + EventManager.getToken(context)};
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();

        for (String preference : preferences) {
            // Each named file is emptied, not deleted.
            SharedPreferences pref = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
            pref.edit().clear().apply();
        }

    }

    /**
     * Removes all cookies, clears every preference store while keeping the base URL, disables the
     * time-change and boot receivers and the inactive alarm, stops geofences and location tracking
     * when their classes are set, resets i18n to its default config, and then relaunches the app's
     * launch activity in a cleared task.
     */
    private void performLogout(Context context, boolean fromNotification) {
        getCookieManager().getCookieStore().removeAll();

        // Read before the stores are cleared and written back afterwards, so the base URL survives
        // logout.
        String baseUrl = BasePreferences.getBaseUrl(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
        // Each SharedPreferences that PreferenceStore has cached, including the one holding
        // auth_token, is emptied.
        if(PreferenceStore.getCache() != null) {
            for(Map.Entry<String, SharedPreferences> entry : PreferenceStore.getCache().entrySet()) {
                SharedPreferences preferences = entry.getValue();
                preferences.edit().clear().apply();
            }
        }

        clearPreferences(context);
        if (baseUrl != null) {
            BasePreferences.setBaseUrl(context, baseUrl);
        }

        Util.toggleReceiver(context, TimeChangedReceiver.class, false);
        Util.toggleReceiver(context, BootCompletedReceiver.class, false);
        Util.stopInactiveAlarm(context);
        if (getGeofenceClass() != null) {
            removeGeofences(context, getGeofenceClass());
        }
        if (getLocationClass() != null) {
            stopLocationUpdates(context, getLocationClass());
        }

        I18nUtil.reset(I18nConfig.defaultConfig());
        NetworkConnectivity.onLogout(context);

        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        // The notification path starts the activity from the given context and adds to the
        // intent's flags. The other path replaces the flags with setFlags, starts from the
        // application context and finishes the context when it is an Activity. Only the
        // notification path adds "from" to the logout event.
        if (fromNotification) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            EventManager.start(context, "logout").addData("from", "notification").record();
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.getApplicationContext().startActivity(intent);

            if (context instanceof Activity) {
                ((Activity) context).finish();
            }

            EventManager.start(context, "logout").record();
        }
    }

    /**
     * The recorded url already carries the appended version parameter, and type is "GET" or
     * "POST".
     */
    private static void logNetworkError(Context context, String url, String type, String error) {
        EventManager.start(context, "error_network")
                .addData("url", url)
                .addData("type", type)
                .addData("error", error)
                .record();
    }

    /**
     * When fromNotification is set or no base URL is stored, the local teardown runs at once.
     * Otherwise it runs only after the server's logout request returns, or after that request
     * fails when logoutOnFailure is true.
     */
    public void logout(final Context context, final boolean fromNotification,
            final boolean logoutOnFailure, String source) {
        Log.e("Network", "Logout called " + fromNotification);

        if (fromNotification || BasePreferences.getBaseUrl(context) == null) {
            performLogout(context, fromNotification);
        } else {
            JsonTaskListener jsonTaskListener = new JsonTaskListener() {
                @Override
                public Context getActivity() {
                    return context;
                }

                @Override
                public void onSuccess(Object responseObject) {
                    logoutAfterResponse((BaseResponse) responseObject);
                }

                // The response content is not inspected; any success leads to the full local
                // teardown.
                public void logoutAfterResponse(BaseResponse response) {
                    performLogout(context, fromNotification);
                }

                @Override
                public void onFailure(String errorMessage) {
                    Log.e("Network", "Logout is failed:::" + errorMessage);
                    // With logoutOnFailure false, a failed server logout only shows a toast and
                    // the local session stays intact.
                    if (logoutOnFailure == false) {
                        Toast.makeText(context, StringIds.logout_failed, Toast.LENGTH_LONG).show();
                    } else {
                        performLogout(context, fromNotification);
                    }
                }

                @Override
                public void onTaskEnd() {

                }
            };
            String logoutUrl = null;
            // The URL is built from the stored base URL plus "/logout?", then a source parameter
            // and a time parameter set to the current epoch milliseconds.
            String urlWithSource = NetworkConnectivity
                    .appendParams(BasePreferences.getBaseUrl(context) + "/logout?", "source", source);
            logoutUrl = NetworkConnectivity.appendParams(urlWithSource, "time", String.valueOf(System.currentTimeMillis()));
            new JsonHttpTask<BaseResponse>(BaseResponse.class, jsonTaskListener, logoutUrl).execute();
        }

    }
}
