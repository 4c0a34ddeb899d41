/*
 * Robolectric tests that drive the settings screen of a logged-in main activity against a local
 * backend, which is started and logged into before each test and stopped after it. Most tests open
 * the profile fragment through the "selected_menu" extra and click its controls. Because the
 * resulting work runs in the background, they then poll with AppHarness.waitUntil until it shows
 * up as a toast, a stored preference, a started activity, a scheduled alarm or a notification.
 * Shared helpers read profile texts, press dialog buttons between main-looper drains, find the
 * alarm that starts a given service, and check that a logout cleared the stored session and opened
 * the login screen.
 */
package in.lansavik.android.base.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import in.lansavik.android.base.AppHarness;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.activity.LoginActivity;
import in.lansavik.android.base.activity.MainActivity;
import in.lansavik.android.base.activity.PasswordChangeActivity;
import in.lansavik.android.base.location.LocationTriggerService;
import in.lansavik.android.base.network.LogoutService;
import in.lansavik.android.base.network.NetworkManager;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.util.BootCompletedReceiver;
import in.lansavik.android.base.util.TimeChangedReceiver;
import in.lansavik.backend.BackendServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The account every test logs in as, also checked against the shown e-mail and the server's
     * session list.
     */
    private static final String ASHA = "asha@lansavik.example";
    private Application app;
    private BackendServer server;
    /**
     * Intent from the harness login; openProfile wraps it in a new Intent before adding the menu
     * extra, while sessionExpiry builds activities from it directly.
     */
    private Intent loggedIn;
    /**
     * Set only by openProfile, so tests that never call it leave this and profile null.
     */
    private MainActivity main;
    private View profile;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.startBackend(app);
        // Runs before every test, so each one starts logged in with this password;
        // changePasswordFromTheProfile relies on it being the current one.
        loggedIn = AppHarness.login(server, ASHA, "asha123");
    }

    @After
    public void tearDown() {
        // refreshSettings already stops the server itself, so in that test stop runs a second time
        // here.
        server.stop();
    }

    private void openProfile() {
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // and has a view before findFragmentById runs.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(loggedIn).putExtra("selected_menu", "profile")).setup().get();
        // content_frame holds the fragment picked by the menu extra; its root view is kept for all
        // later lookups.
        profile = main.getFragmentManager().findFragmentById(IdResources.content_frame).getView();
    }

    private String text(int id) {
        // Casts to TextView, so an id naming another kind of view throws ClassCastException.
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /**
     * Needed where toasts can't tell refreshes apart: after the first refresh the latest toast
     * already holds the "updated" text, so only the stored config version shows that the next
     * refresh finished.
     */
    private void waitForConfigVersion(final int version) {
        AppHarness.waitUntil("config version " + version, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BasePreferences.getPrefConfigVersion(app) == version;
            }
        });
    }

    private void waitForToast(final String text) {
        AppHarness.waitUntil("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Calls equals on the expected text, so no toast yet (a null latest text) simply
                // gives false; only the most recent toast counts.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void pressOk(Activity activity, String tag) {
        // Draining the looper first commits the fragment transaction that shows the dialog;
        // draining again afterwards runs whatever the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The tag is the one the app used to show the dialog, "Consent" for logout and "Util" for
        // the upgrade prompt here.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app logged out: the session is gone and the login screen is started. */
    private void waitForLogout() {
        AppHarness.waitUntil("the logout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so each poll sees the same started activity and a
                // later getNextStartedActivity can still take it.
                Intent next = shadowOf(app).peekNextStartedActivity();
                return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        // An empty stored code plus no restorable auth cookie is what counts as the local session
        // being gone.
        assertEquals("", BasePreferences.getCode(app));
        assertFalse(NetworkManager.restoreAuthCookie(app));
    }

    private int receiverState(Class<?> receiver) {
        // Returns a PackageManager COMPONENT_ENABLED_STATE_* value; the logout test expects
        // ENABLED before and DISABLED after.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
    }

    @Test
    public void profileShowsTheUserAndTheConfig() {
        openProfile();
        assertEquals("Settings", main.getTitle().toString());
        assertEquals("Asha Rao", text(IdResources.name));
        assertEquals(ASHA, text(IdResources.email));
        assertEquals("1.0", text(IdResources.app_version));
        assertEquals("1800-100-200", text(IdResources.customer_support_phone));
        assertEquals("support@lansavik.example", text(IdResources.customer_support_email));
        // The support label is visible because the seeded config has support contacts.
        assertEquals(View.VISIBLE, profile.findViewById(IdResources.customer_support_label).getVisibility());
        assertEquals("For internal use by Lansavik Finance staff.", text(IdResources.disclaimer));
    }

    @Test
    public void refreshSettings() {
        openProfile();
        // Only the support contacts change; one refresh should store the new e-mail and raise the
        // config version to 4.
        server.changeConfig("customer_support", "{\"phone\":\"1800-300-400\",\"email\":\"help@lansavik.example\"}");
        profile.findViewById(IdResources.refresh_settings).performClick();
        waitForToast(app.getString(StringIds.settings_updated));
        assertEquals("help@lansavik.example", BasePreferences.getCustomerSupport(app).getEmail());
        assertEquals(4, BasePreferences.getPrefConfigVersion(app));

        // A setting the server turns on and later off again follows it both ways.
        server.changeConfig("skip_lead_name", "true");
        // Each further config change bumps the version by one, 4 to 5 here and 5 to 6 below, which
        // is what waitForConfigVersion keys on.
        profile.findViewById(IdResources.refresh_settings).performClick();
        waitForConfigVersion(5);
        assertTrue(BasePreferences.isSkipLeadName(app));
        server.changeConfig("skip_lead_name", "false");
        profile.findViewById(IdResources.refresh_settings).performClick();
        waitForConfigVersion(6);
        assertFalse(BasePreferences.isSkipLeadName(app));

        // With the backend down the refresh request fails, so the "not downloaded" toast must
        // appear instead of "updated".
        server.stop();
        profile.findViewById(IdResources.refresh_settings).performClick();
        waitForToast(app.getString(StringIds.settings_not_downloaded));
    }

    @Test
    public void logoutAsksThenEndsTheSession() {
        openProfile();
        // The boot receiver is on while a session exists and must be turned off by logout.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState(BootCompletedReceiver.class));
        profile.findViewById(IdResources.logout).performClick();
        // The click only shows the consent dialog; the server session stays until OK is pressed.
        assertTrue(server.isLoggedIn(ASHA));
        pressOk(main, "Consent");
        waitForLogout();
        assertFalse(server.isLoggedIn(ASHA));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(BootCompletedReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(TimeChangedReceiver.class));
        // The base URL survives logout, so a new login still goes to the same server.
        assertEquals(server.url(), BasePreferences.getBaseUrl(app));
    }

    @Test
    public void logoutFromANotificationSkipsTheServer() {
        // Called with no UI open; this logout path clears the local session but, as the assertion
        // after it shows, leaves the server session alive.
        NetworkManager.getInstance().logout(app, true, true, "push_notification");
        waitForLogout();
        assertTrue(server.isLoggedIn(ASHA));
    }

    @Test
    public void changePasswordFromTheProfile() {
        openProfile();
        profile.findViewById(IdResources.pwd_reset).performClick();
        // getNextStartedActivity takes the intent off the queue, so it is read once and reused to
        // build the password screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PasswordChangeActivity.class.getName(), intent.getComponent().getClassName());
        final PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class, intent).setup().get();
        ((EditText) change.findViewById(IdResources.current_password)).setText("asha123");
        ((EditText) change.findViewById(IdResources.new_password)).setText("asha456");
        ((EditText) change.findViewById(IdResources.confirm_password)).setText("asha456");
        change.findViewById(IdResources.submit).performClick();
        waitForToast(app.getString(StringIds.password_changed_success));
        assertTrue(change.isFinishing());
        // Logging in again with the new password confirms the backend took the change.
        AppHarness.login(server, ASHA, "asha456");
    }

    @Test
    public void captureLogsMailsThemToSupport() {
        openProfile();
        profile.findViewById(IdResources.capture_logs).performClick();
        // The confirmation is a plain dialog, not a tagged fragment, so it is found as the latest
        // shown dialog.
        AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the anonymous Callable hand back the intent it polled for,
        // since captured locals must be final.
        final Intent[] chooser = new Intent[1];
        AppHarness.waitUntil("the e-mail chooser", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll consumes the next started activity, so the first one started after the
                // click must be the chooser.
                chooser[0] = shadowOf(main).getNextStartedActivity();
                return chooser[0] != null;
            }
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent email = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@lansavik.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body opens with the logged-in user's code, name and phone.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("User: U001, Asha Rao, 9876500001"));
    }

    @Test
    public void sessionExpiry() throws Exception {
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long timeout = BasePreferences.getSessionTimeOut(app);
        // Taken before the list loads, so the logout alarm should fall within a minute of called +
        // timeout, e.g. called = t, due ≈ t + timeout.
        long called = System.currentTimeMillis();
        // Loading the list makes an API call, and that call schedules the session-expiry alarm for
        // LogoutService.
        AppHarness.waitForList(Robolectric.buildActivity(MainActivity.class, loggedIn).setup().get(), 3);
        final long due = alarmFor(alarms, LogoutService.class).triggerAtTime;
        assertTrue(Math.abs(due - called - timeout) < 60000);

        // A second API call must move the alarm later than the first due time, keeping the session
        // alive on the server.
        AppHarness.waitForList(Robolectric.buildActivity(MainActivity.class, loggedIn).setup().get(), 3);
        AppHarness.waitUntil("the alarm to be pushed out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alarmFor(alarms, LogoutService.class).triggerAtTime > due;
            }
        });
        assertTrue(server.isLoggedIn(ASHA));

        // The device is off for an hour since the last call: a reboot clears the alarm.
        alarms.cancel(alarmFor(alarms, LogoutService.class).operation);
        // Moving the last call an hour back checks that the boot receiver schedules from the
        // stored time: due must be lastUse + timeout within one second, not now + timeout.
        long lastUse = BasePreferences.getActiveApiCallTime(app) - 3600000L;
        BasePreferences.setActiveApiCallTime(app, lastUse);
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm expiry = alarmFor(alarms, LogoutService.class);
        assertTrue(Math.abs(expiry.triggerAtTime - lastUse - timeout) < 1000);

        // Firing the alarm only queues LogoutService; runStartedServices then runs it so the
        // logout happens.
        shadowOf(alarms).fireAlarm(expiry);
        AppHarness.runStartedServices(app);
        waitForLogout();
        assertFalse(server.isLoggedIn(ASHA));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is passed as it stands; its title must be the logout notification
        // text.
        assertEquals(app.getString(StringIds.logout_notification_title), shadowOf(shadowOf(notifications).getNotification(20151124)).getContentTitle().toString());
    }

    @Test
    public void expiredSessionLogsOutAfterABootOrAClockChange() {
        long timeout = BasePreferences.getSessionTimeOut(app);
        // The last call is 200 s older than the timeout, so the session is already over and the
        // clock-change receiver must log out at once.
        BasePreferences.setActiveApiCallTime(app, System.currentTimeMillis() - timeout - 200000L);
        new TimeChangedReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        waitForLogout();
    }

    @Test
    public void switchesStoreSettingsAndRestartTracking() {
        openProfile();
        Switch photos = (Switch) profile.findViewById(IdResources.photo_toggle);
        assertTrue(photos.isChecked());
        photos.setChecked(false);
        // getEnabled takes no context and reflects the photo switch directly.
        assertFalse(BasePreferences.getEnabled());
        photos.setChecked(true);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Switch alarm = (Switch) profile.findViewById(IdResources.alarm_service_toggle);
        alarm.setChecked(true);
        assertTrue(BasePreferences.isLocationSettingsType(app));
        // Switching the alarm service on schedules location triggers every 600000 ms, ten minutes.
        assertEquals(600000L, alarmFor(alarms, LocationTriggerService.class).interval);

        Switch route = (Switch) profile.findViewById(IdResources.high_location_toggle);
        assertEquals(View.VISIBLE, route.getVisibility());
        route.setChecked(true);
        assertTrue(BasePreferences.isLocationIntervalType(app));
        // Turning on route mapping locks the alarm switch and shortens the trigger interval to
        // 60000 ms, one minute.
        assertFalse(alarm.isEnabled());
        assertEquals(60000L, alarmFor(alarms, LocationTriggerService.class).interval);
        // Route mapping also posts an ongoing notification under this id, checked by its title.
        Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100001);
        assertEquals("Route mapping", shadowOf(ongoing).getContentTitle().toString());
    }

    /** The scheduled alarm that starts the service. */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(AlarmManager alarms, Class<?> service) {
        // Scans the scheduled alarms in order and returns the first whose PendingIntent targets
        // the service's class; alarms with no operation are skipped, and if none matches, the
        // AssertionError fails the test.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(service.getName())) {
                return alarm;
            }
        }
        throw new AssertionError("No alarm for " + service.getSimpleName());
    }

    @Test
    public void appUpgradeDialogOpensTheStore() {
        openProfile();
        // The server now demands version 2 while the app reports 1.0, so the next refresh must
        // show the upgrade dialog tagged "Util".
        server.requireAppVersion(2);
        profile.findViewById(IdResources.refresh_settings).performClick();
        AppHarness.waitUntil("the upgrade dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getFragmentManager().findFragmentByTag("Util") != null;
            }
        });
        DialogFragment upgrade = (DialogFragment) main.getFragmentManager().findFragmentByTag("Util");
        assertEquals("Update the app", shadowOf(upgrade.getDialog()).getTitle().toString());
        pressOk(main, "Util");
        // Pressing OK opens the store link as an ACTION_VIEW intent.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://lansavik.example/app", store.getDataString());
    }
}
