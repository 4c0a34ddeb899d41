/*
 * Drives the app under Robolectric against a local BackendServer. startBackend must run first in
 * each test: it resets process-wide state and writes the server's URL into the package meta-data,
 * where the app looks up its endpoints. login fills and submits the login screen. It relies on
 * waitUntil, which pumps the main looper while polling a condition, and on runStartedServices,
 * which drains the services queued through startService and runs them on the test thread.
 */
package in.lansavik.android.base;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;

import android.widget.EditText;

import in.lansavik.android.base.activity.LoginActivity;
import in.lansavik.android.base.fragment.BaseListFragment;
import com.mixpanel.android.mpmetrics.MPConfig;

import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.preferences.PreferenceStore;
import in.lansavik.backend.BackendServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the app to the backend stand-in the way a device would reach its server, and runs what
 * Android would run on its own: started services and the main thread's queue.
 */
public final class AppHarness {
    private AppHarness() {
    }

    /**
     * Starts the backend stand-in and points the app's servers (the static map images too) at it.
     * The app's process-wide state (preference objects, cookies) is reset, as on a fresh process
     * start, and the device has its location services on.
     */
    public static BackendServer startBackend(Application app) {
        // Only the network provider is switched on. That is enough for code that asks whether
        // location is available.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The preference cache is held statically and outlives a test, so it is cleared to make
        // the app read preferences again. The default CookieHandler must be a CookieManager for
        // the cast below, and clearing its store drops any earlier session.
        if (PreferenceStore.getCache() != null) {
            PreferenceStore.getCache().clear();
        }
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        BackendServer server = BackendServer.start();
        // Set after start, because url() is only known once the server runs.
        setMetaData(app, "in.lansavik.servers", server.url());
        setMetaData(app, "in.lansavik.validation.url", server.url());
        setMetaData(app, "in.lansavik.static.map.url", server.url() + "/maps/api/staticmap?maptype=hybrid&zoom=16");
        // The analytics service (Mixpanel) sends to the stand-in too; its config and the app's
        // instance are read again, as on a fresh process start.
        setMetaData(app, "com.mixpanel.android.MPConfig.EventsEndpoint", server.url() + "/mixpanel/track");
        setMetaData(app, "com.mixpanel.android.MPConfig.PeopleEndpoint", server.url() + "/mixpanel/engage");
        // Nulling these static fields makes the next use build fresh instances. The call depends
        // on the field names; if either is renamed, reset throws IllegalStateException.
        reset(MPConfig.class, "sInstance");
        reset(EventManager.class, "mInstance");
        return server;
    }

    /**
     * Logs in through the login screen, as a user would, and waits until the login is complete
     * (the main screen is started and the device is registered for push messages), and runs the
     * services the login started, as Android would. Returns the main screen's intent.
     */
    public static Intent login(final BackendServer server, final String email, String password) {
        final Application app = RuntimeEnvironment.getApplication();
        // setup runs create, start and resume, so the views exist before they are filled.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(IdResources.username)).setText(email);
        ((EditText) login.findViewById(IdResources.password)).setText(password);
        login.findViewById(IdResources.submit).performClick();
        // A one-element array lets the anonymous Callable record the intent.
        final Intent[] main = new Intent[1];
        waitUntil("the login to complete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The intent is kept once seen, because getNextStartedActivity consumes it and
                // later polls would return null.
                if (main[0] == null) {
                    main[0] = shadowOf(login).getNextStartedActivity();
                }
                // All three must hold together: the main screen has started, the server has a
                // registration id for this email, and no push retry is pending.
                return main[0] != null && server.registrationIdOf(email) != null && !BasePreferences.isGcmRetryRequired(app);
            }
        });
        try {
            // Runs after the wait, so services queued during the whole login are in the queue.
            runStartedServices(app);
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so login needs no throws clause and the
            // test still fails.
            throw new AssertionError(e);
        }
        return main[0];
    }

    private static void reset(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            // A null target sets a static field; an instance field here would throw
            // NullPointerException instead.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setMetaData(Context context, String name, String value) {
        // Edits the package manager's live PackageInfo, so later meta-data reads in the same test
        // see the value. metaData must already be non-null here.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.applicationInfo.metaData.putString(name, value);
    }

    /**
     * Runs the main thread's queue until the condition holds, while background threads (HTTP
     * tasks, Rx threads) do their work; fails after ten seconds.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        // The deadline is 10000 ms from the call. The condition is checked before the timeout in
        // every round, so a condition met in the last round still passes.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // idle runs only tasks already due on the main looper. The 20 ms sleep gives
                // background threads time to post more work.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the screen shows a list in its content frame with the given number of rows. */
    public static BaseListFragment waitForList(final Activity activity, final int rows) {
        final BaseListFragment[] list = new BaseListFragment[1];
        waitUntil(rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Looked up in every round rather than once, so a fragment added or replaced later
                // is seen.
                list[0] = (BaseListFragment) activity.getFragmentManager().findFragmentById(IdResources.content_frame);
                // Waits for exactly this count, not at least. Waiting for 3 keeps polling while
                // the adapter holds 2 or 4.
                return list[0] != null && list[0].getListAdapter() != null && list[0].getListAdapter().getCount() == rows;
            }
        });
        return list[0];
    }

    /**
     * Runs the services the app has started, as Android would; an IntentService's work is done
     * before this returns.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(Application app) throws Exception {
        Intent intent;
        // Each call removes the intent it returns, so services started by a running service are
        // picked up in later rounds.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only explicit intents work here; an intent without a component throws
            // NullPointerException.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // create runs onCreate before the work starts. The services are not destroyed
            // afterwards.
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            if (controller.get() instanceof IntentService) {
                // onHandleIntent is protected, so reflection calls it directly on this thread
                // instead of IntentService's worker. The work is therefore done when invoke
                // returns.
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(controller.get(), intent);
            } else {
                // Other services get onStartCommand with flags 0 and start id 1.
                controller.startCommand(0, 1);
            }
        }
    }
}
