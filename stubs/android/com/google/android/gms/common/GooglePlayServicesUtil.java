// Stand-in for Play Services' availability check: the stand-in services in this folder are
// always present, so it answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "SERVICE_MISSING";
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Always null here; Play Services returns a dialog for a resolvable error code.
        return null;
    }
}
