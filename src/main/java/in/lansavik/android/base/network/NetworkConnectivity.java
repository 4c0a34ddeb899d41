/*
 * Reads the active network from ConnectivityManager for two connectivity checks, builds query
 * strings one parameter at a time, and empties the httpcache directory on logout.
 */
package in.lansavik.android.base.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Network state checks and URL parameter helpers.
 */
public class NetworkConnectivity {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, so both checks return false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True when a network is connected and can carry data now.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when a network is connected or about to be.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Unlike isConnected, this is also true while a connection is still being set up.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Appends "&key=value" with the value URL-encoded, e.g. ("/logout?", "source", "menu") gives
     * "/logout?&source=menu".
     */
    public static String appendParams(String url, String key, String value) {
        try {
            // A null value is sent as empty, giving "key="; URLEncoder encodes form-style, so a
            // space becomes "+". The key is not encoded.
            return url + "&" + key + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 support, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops the cached GET responses, so the next user does not see the previous user's data.
     */
    public static void onLogout(Context context) {
        // Only entries directly inside httpcache are deleted; listFiles returns null when the
        // directory does not exist.
        File[] files = new File(context.getCacheDir(), "httpcache").listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    // A failed delete, such as a non-empty subdirectory, is logged and the loop
                    // goes on.
                    Log.e("NetworkConnectivity", "Cannot delete " + file);
                }
            }
        }
    }
}
