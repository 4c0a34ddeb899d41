/*
 * Runs once when the app process starts: it builds a Fabric instance with the Crashlytics kit and
 * debugging turned off, registers it, then restores the saved auth cookie through NetworkManager.
 */
package in.lansavik.android.base.application;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import in.lansavik.android.base.network.NetworkManager;

import io.fabric.sdk.android.Fabric;

public class VymoApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    final Fabric crashlyticsKit = new Fabric.Builder(this)
          .debuggable(false).kits(new Crashlytics()).build();
    Fabric.with(crashlyticsKit);
    NetworkManager.restoreAuthCookie(getApplicationContext());
  }
}
