/*
 * Runs one HTTP GET or POST off the UI thread, parses the JSON body into the given response class
 * and reports the outcome to a JsonTaskListener. GET responses are cached on disk per URL. By
 * default a cached copy is delivered in onPreExecute before the network call, while in cache-first
 * mode the cache is read only when the network returns nothing. doInBackground fills the error
 * code, flags, size and timing fields that deliverResult later reads on the UI thread to choose
 * between auth failure with logout, error message, upgrade dialog or success, and then it sends
 * tracking events.
 */
package in.lansavik.android.base.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonSyntaxException;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.BaseResponse.AppUpgradeRequired;
import in.lansavik.android.base.tracking.TrackingManager;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.Util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class JsonHttpTask<T extends BaseResponse> extends AsyncTask<Void, Void, T> {

    public enum Method {
        GET, POST;
    }

    private final Class<T> responseClass;
    private JsonTaskListener<T> listener;
    private final Method method;
    private final String url;
    private final String body;
    /**
     * String resource id shown on failure; it starts as the generic error and is replaced by
     * error_parse or error_network.
     */
    private int errorCode;
    /**
     * In default mode this is set when a cached copy was delivered in onPreExecute; in cache-first
     * mode it is set when the network failed and the cache was read.
     */
    private boolean fromCache;
    private boolean networkError;
    /**
     * Reported to tracking: networkProgress becomes 1 on success and 0 on a reported failure, and
     * cacheProgress becomes 1 once a cached copy is delivered.
     */
    private float networkProgress;
    private float cacheProgress;
    private boolean cacheFirst;
    private float responseSize;
    private float elapsedTime;
    private Activity activity;
    private Context context;

    public JsonHttpTask(Class<T> responseClass, JsonTaskListener<T> listener, String url) {
        this(responseClass, listener, Method.GET, url, null);
    }

    public JsonHttpTask(Class<T> responseClass, JsonTaskListener<T> listener, Method method, String url, String body) {
        this.responseClass = responseClass;
        this.listener = listener;
        this.method = method;
        this.url = url;
        this.body = body;
        this.errorCode = StringIds.error;
        // Requires a non-null listener whose getActivity() is non-null; the application context
        // serves I/O and tracking, and an Activity reference is kept only to toggle the progress
        // spinner.
        context = this.listener.getActivity().getApplicationContext();
        if (this.listener.getActivity() instanceof Activity) {
            activity = (Activity) this.listener.getActivity();
        }

        fromCache = false;
        networkError = false;
    }

    public void setCacheFirst(boolean cacheFirst) {
        this.cacheFirst = cacheFirst;
    }

    /**
     * Later callbacks go to the new listener; with null, deliverResult sends none of them.
     */
    public void setListener(JsonTaskListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Returns the raw body or null; responseSize is set only from a network GET body, so a cache
     * fallback or a POST leaves it at 0.
     */
    private String executeRequest() {
        String result = null;

        switch (method) {
            case GET:
                result = NetworkManager.httpGet(context, url);
                // Without cache-first, a null network result is returned as is, because the cache
                // was already offered in onPreExecute.
                if (!cacheFirst || result != null) {
                    if (result != null) {
                        responseSize = result.length();
                    }
                    break;
                }

                // Network request failed: fall back to the cached response
                fromCache = true;
                result = readCache(context);
                break;
            case POST:
                result = NetworkManager.httpPost(context, url, body);
                break;
        }

        return result;
    }


    /**
     * Returns null on invalid JSON, switching errorCode to error_parse and recording an event with
     * the URL and method.
     */
    private T parseResponse(String response) {
        T responseObject = null;

        try {
            responseObject = JsonMapper.getInstance().fromJson(response, responseClass);
        } catch (JsonSyntaxException e) {
            errorCode = StringIds.error_parse;
            Log.e("JsonHttpTask", "Invalid JSON: ", e);
            Log.e("JsonHttpTask", response);
            EventManager.start(context, "error_json_http_task")
                    .addData("url", url)
                    .addData("type", (method == Method.GET ? "GET" : "POST"))
                    .addData("error", "Invalid JSON")
                    .record();
        }
        return responseObject;
    }

    @Override
    protected void onPreExecute() {
        // Default GET mode delivers the parsed cached copy at once, marked as cached, and shows
        // the spinner until deliverResult hides it; the network result is delivered a second time
        // later.
        if (!cacheFirst && method == Method.GET) {
            T cachedObject = parseResponse(readCache(context));

            if (cachedObject != null) {
                cachedObject.setCached(true);
                fromCache = true;
                cacheProgress = 1f;
                if (listener != null) {
                    if (activity != null) {
                        activity.setProgressBarIndeterminateVisibility(true);
                    }
                    listener.onSuccess(cachedObject);
                }
            }
        }
    }

    /**
     * elapsedTime spans the whole executeRequest, including a cache read in the cache-first
     * fallback.
     */
    @Override
    protected T doInBackground(Void... params) {
        T responseObject = null;
        long startTime = SystemClock.elapsedRealtime();
        String response = executeRequest();
        elapsedTime = SystemClock.elapsedRealtime() - startTime;

        // A null body means neither the network nor the cache gave data, so the failure is flagged
        // as a network error.
        if (response == null) {
            errorCode = StringIds.error_network;
            networkError = true;
            responseObject = null;
        } else {
            responseObject = parseResponse(response);
            // Only GET bodies that parsed and carry neither an auth error nor an error message are
            // cached.
            if (method == Method.GET
                    && responseObject != null
                    && responseObject.getAuthError() == null
                    && responseObject.getErrorMessage() == null) {
                // In cache-first mode a body read from the cache is not written back; in default
                // mode fromCache refers to the preloaded copy, so the fresh body is always saved.
                if (!cacheFirst) {
                    writeCache(context, response);
                } else if (!fromCache) {
                    writeCache(context, response);
                }
            }
        }

        return responseObject;
    }

    @Override
    protected void onPostExecute(T responseObject) {
        deliverResult(responseObject);
    }

    protected void deliverResult(T responseObject) {
        if (listener != null) {
            // Hides the spinner that onPreExecute showed in default GET mode.
            if (!cacheFirst && method == Method.GET) {
                if (activity != null) {
                    activity.setProgressBarIndeterminateVisibility(false);
                }
            }
            if (responseObject != null) {
                // An auth error takes precedence over every other outcome: the listener gets the
                // failure, and then the session is logged out.
                if (responseObject.getAuthError() != null) {
                    Log.e("JsonHttpTask", "Authentication failure for " + url);
                    EventManager.start(context, "error_json_http_task")
                            .addData("url", url)
                            .addData("type", (method == Method.GET ? "GET" : "POST"))
                            .addData("error", "Auth failed").record();
                    listener.onFailure(responseObject.getAuthError());
                    forceLogout();
                } else if (method == Method.GET && responseObject.getErrorMessage() != null) {
                    listener.onFailure(responseObject.getErrorMessage());
                } else if (responseObject.getAppUpgradeRequired() != null) {
                    Log.e("JsonHttpTask", "App upgrade is required: " + url);
                    showUpgradeDialog(listener.getActivity(), responseObject.getAppUpgradeRequired());
                } else {
                    networkProgress = 1f;
                    listener.onSuccess(responseObject);
                    // Each successful, online, non-deferred response moves the inactivity alarm to
                    // now plus the session timeout, for example 300000 ms ahead for a five-minute
                    // timeout.
                    if(responseObject.getErrorMessage() == null && !responseObject.isDeferred() && !responseObject.isOffline()) {
                        long alarmTime = System.currentTimeMillis() + BasePreferences.getSessionTimeOut(context);
                        Util.startInactiveAlarm(context, alarmTime);
                    }
                }
            } else {
                // The failure is suppressed only when a cached copy was already shown in default
                // mode and the network call then failed, so an offline user keeps the cached data
                // without an error message.
                if (cacheFirst || !fromCache || !networkError) {
                    networkProgress = 0f;
                    listener.onFailure(context.getString(errorCode));
                }
            }
            // Tracking runs for every outcome; a malformed URL skips only the tracking, and
            // onTaskEnd below still runs.
            try {
                URL requestUrl = new URL(url);
                TrackingManager.sendEvent(context, "Network", "request", requestUrl.getPath()
                        , 1L, cacheProgress,
                        networkProgress, responseSize,
                        elapsedTime);
                // Timing is sent only after a success, when networkProgress was set to 1.
                if (networkProgress == 1L)
                    TrackingManager.sendTiming(context, "Network", (long) elapsedTime, "Time Taken", requestUrl.getPath());
            } catch (MalformedURLException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            listener.onTaskEnd();
        }
    }

    /**
     * Logout needs the listener's context, so nothing happens when it returns null.
     */
    private void forceLogout() {
        if (listener.getActivity() != null) {
            NetworkManager.getInstance().logout(listener.getActivity(), false, true, "auth_failed");
        }
    }

    private void showUpgradeDialog(Context activity, AppUpgradeRequired upgradeInfo) {
        Util.showAlertDialogWithPositiveButton(activity, upgradeInfo.getTitle(), upgradeInfo.getMessage(),
                Intent.ACTION_VIEW, upgradeInfo.getUrl());
    }

    /**
     * mkdir returns false when the directory already exists, so the isDirectory check also accepts
     * an existing cache directory.
     */
    private void writeCache(Context context, String response) {
        File cacheDir = new File(this.context.getCacheDir(), "httpcache");
        boolean created = cacheDir.mkdir();

        if (created || cacheDir.isDirectory()) {
            File cacheFile = new File(cacheDir, cacheFileName());

            Util.writeFile(context, cacheFile, response);
        } else {
            Log.e("JsonHttpTask", "Cannot create http cache directory");
        }
    }

    /**
     * Returns null when the cache directory or file is missing.
     */
    private String readCache(Context context) {
        String cachedResponse = null;
        File cacheDir = new File(this.context.getCacheDir(), "httpcache");

        if (cacheDir.isDirectory()) {
            File cacheFile = new File(cacheDir, cacheFileName());

            if (cacheFile.isFile()) {
                cachedResponse = Util.readFile(context, cacheFile);
            }
        }

        return cachedResponse;
    }

    /**
     * Cache files are named by the hex form of the URL hash, so entries are keyed by URL alone; a
     * hash of -1, for example, gives ffffffff.
     */
    private String cacheFileName() {
        return Integer.toHexString(url.hashCode());
    }
}
