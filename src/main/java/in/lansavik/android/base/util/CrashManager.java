/*
 * Passes the user's email to Crashlytics so that crash reports carry it.
 */
package in.lansavik.android.base.util;

import com.crashlytics.android.Crashlytics;

public class CrashManager {

  public static void setUserEmail(String email) {
    Crashlytics.setUserEmail(email);
  }

}
