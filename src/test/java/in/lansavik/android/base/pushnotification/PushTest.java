/*
 * Drives the app's push-notification handling under Robolectric against a local backend that setUp
 * starts fresh for each test and tearDown stops. setUp also logs a user in and keeps the resulting
 * intent and a shadow of the notification manager. push delivers a message the way the device
 * would, and perform fires a notification's or a button's pending intent. Both then drain the main
 * looper or the started services, so every effect exists when they return. Tests then read the
 * posted notifications, the activities started and the counts of backend requests; meeting
 * supplies a full message whose four buttons several tests reach by index.
 */
package in.lansavik.android.base.pushnotification;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import in.lansavik.android.base.AppHarness;
import in.lansavik.android.base.FormHarness;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.activity.LoginActivity;
import in.lansavik.android.base.activity.MainActivity;
import in.lansavik.android.base.fragment.BaseListFragment;
import in.lansavik.android.base.hotspots.HotspotDetailsActivity;
import in.lansavik.android.base.lead.LeadDetailsActivity;
import in.lansavik.android.base.lead.UpdateLeadStateActivity;
import in.lansavik.android.base.lead.UpdateMeetingActivity;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.util.Util;
import in.lansavik.backend.BackendServer;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Account used for every login and for the registration count; setUp gives its password.
     */
    private static final String ASHA = "asha@lansavik.example";
    private Application app;
    private BackendServer server;
    /**
     * Intent returned by the login, reused to start MainActivity as a signed-in user.
     */
    private Intent loggedIn;
    /**
     * Shadow of the system notification manager, used to look up posted notifications by the id
     * each message carries.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The backend has to be running before the login, which talks to it.
        server = AppHarness.startBackend(app);
        loggedIn = AppHarness.login(server, ASHA, "asha123");
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A GCM message as the device receives it, with the extras the server sends (all text). */
    private void push(String... extras) throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras are read as key, value pairs, so ("type", "4") puts type=4; an odd count makes
        // extras[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        // Idling the main looper runs the receivers, and runStartedServices runs any service they
        // started, so the notification is already posted when push returns.
        app.sendOrderedBroadcast(message, null);
        shadowOf(Looper.getMainLooper()).idle();
        AppHarness.runStartedServices(app);
    }

    /** Sends a notification's (or a button's) pending intent and runs what it starts. */
    private Intent perform(PendingIntent intent) throws Exception {
        // Services are run after sending because a button may start a service rather than an
        // activity; the result is null when nothing was started, which tests use to show a button
        // did only background work.
        intent.send();
        AppHarness.runStartedServices(app);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Notification id 1001 with always_show set and a track_url on the body; the buttons are, in
     * order, Directions, Call, Update and Remind, and tests reach them by that index.
     */
    private String[] meeting() {
        return new String[]{"type", "1", "id", "1001", "title", "Meeting with Kiran Traders", "msg", "Tomorrow at 11:00",
                "always_show", "true", "track_url", "/track?&action=open",
                "params", "{\"activity\":\"leads\",\"code\":\"L001\"}",
                "buttons", "[{\"text\":\"Directions\",\"code\":\"directions\",\"params\":{\"latitude\":\"12.9756\",\"longitude\":\"77.6066\"},\"track_url\":\"/track?&action=directions\"},"
                + "{\"text\":\"Call\",\"code\":\"call\",\"params\":{\"code\":\"L001\",\"phone\":\"9812300011\"}},"
                + "{\"text\":\"Update\",\"code\":\"update-state\",\"params\":{\"code\":\"L001\",\"next_state\":\"meeting\"}},"
                + "{\"text\":\"Remind me\",\"code\":\"remind\",\"params\":{\"url\":\"/remind?&id=1001\"}}]"};
    }

    @Test
    public void registrationIsSentOncePerAppVersion() {
        // The login in setUp has already sent exactly one registration.
        assertTrue(server.registrationIdOf(ASHA) != null);
        assertEquals(1, server.requests("/registergcm"));
        Activity activity = Robolectric.buildActivity(MainActivity.class, loggedIn).setup().get();
        PushNotificationManager.register(activity, "1234567890");
        // Writes 0 under "appVersion", the stored version register compares against, so the next
        // register call must send a registration again.
        Util.putObjectToSharedPrefs(app, 0, "appVersion", Integer.class);
        PushNotificationManager.register(activity, "1234567890");
        // Registration is not done on the calling thread, so the test polls until the server has
        // seen the second request.
        AppHarness.waitUntil("the second registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests("/registergcm") == 2;
            }
        });
    }

    @Test
    public void pushTypes() throws Exception {
        push(meeting());
        // The id extra becomes the notification id.
        Notification shown = notifications.getNotification(1001);
        assertEquals("Meeting with Kiran Traders", shadowOf(shown).getContentTitle().toString());
        assertEquals("Tomorrow at 11:00", shadowOf(shown).getContentText().toString());
        // Each button becomes one action in the same order, so index 1 is Call.
        assertEquals(4, shown.actions.length);
        assertEquals("Call", shown.actions[1].title.toString());
        // always_show "true" makes the notification ongoing.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Types 0 and 7 post nothing, so only the meeting notification remains.
        push("type", "0", "id", "1002", "title", "Ignored");
        push("type", "7", "id", "1003", "title", "Ignored");
        assertEquals(1, notifications.size());

        // Type 4 makes the app request GPS updates at the stored interval; 120000 ms is two
        // minutes.
        BasePreferences.setLocationUpdateInterval(app, 120000);
        push("type", "4");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(120000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // Type 3 starts LoginActivity and clears the stored code to empty, while the server still
        // reports the user as logged in.
        push("type", "3");
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("", BasePreferences.getCode(app));
        assertTrue(server.isLoggedIn(ASHA));
    }

    @Test
    public void tapsPerformTheirActions() throws Exception {
        push(meeting());
        Notification shown = notifications.getNotification(1001);
        // Baseline taken because the login and earlier steps may already have hit /track.
        int tracked = server.requests("/track");
        // Body params activity=leads and code=L001 open lead details for L001, and the body's
        // track_url is requested exactly once.
        Intent details = perform(shown.contentIntent);
        assertEquals(LeadDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("L001", details.getStringExtra("code"));
        assertEquals(tracked + 1, server.requests("/track"));

        // Directions builds a geo URI from latitude and longitude; the comma in the query is
        // percent-encoded as %2C.
        assertEquals("geo:12.9756,77.6066?q=12.9756%2C77.6066", perform(shown.actions[0].actionIntent).getDataString());
        Intent dial = perform(shown.actions[1].actionIntent);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Call opens the dialer, and the stored call status matches the end of +919812300011, the
        // button's ten-digit phone with a country code.
        assertTrue(BasePreferences.getLeadCallStatus(app).endsWithStoredNumber("+919812300011"));
        Intent update = perform(shown.actions[2].actionIntent);
        assertEquals(UpdateLeadStateActivity.class.getName(), update.getComponent().getClassName());
        // The next_state param arrives under the extra name "next-state".
        assertEquals("meeting", update.getStringExtra("next-state"));
        // Remind starts no activity: it requests its url param on the server and removes
        // notification 1001.
        assertNull(perform(shown.actions[3].actionIntent));
        assertEquals(1, server.requests("/remind"));
        assertNull(notifications.getNotification(1001));

        push("type", "2", "id", "2001", "title", "Offers", "params", "{\"activity\":\"main\",\"code\":\"hotspots\"}",
                "buttons", "[{\"text\":\"Hotspot\",\"code\":\"view-details\",\"params\":{\"activity\":\"hotspots\",\"code\":\"H001\"}},"
                + "{\"text\":\"Offers\",\"code\":\"browser\",\"params\":{\"url\":\"https://lansavik.example/offers\"}},"
                + "{\"text\":\"Reschedule\",\"code\":\"reschedule\",\"params\":{\"code\":\"L002\",\"last_update_type\":\"contacted\"}}]");
        Notification offers = notifications.getNotification(2001);
        // Body params with activity "main" hand the code on as the selected_menu extra.
        assertEquals("hotspots", perform(offers.contentIntent).getStringExtra("selected_menu"));
        assertEquals(HotspotDetailsActivity.class.getName(), perform(offers.actions[0].actionIntent).getComponent().getClassName());
        assertEquals("https://lansavik.example/offers", perform(offers.actions[1].actionIntent).getDataString());
        Intent reschedule = perform(offers.actions[2].actionIntent);
        assertEquals(UpdateMeetingActivity.class.getName(), reschedule.getComponent().getClassName());
        // Reschedule passes its params to UpdateMeetingActivity as JSON in the "input" extra.
        assertTrue(reschedule.getStringExtra("input").contains("\"code\":\"L002\""));

        push("type", "1", "id", "3001", "title", "No params");
        // Without params, tapping the body starts nothing.
        assertNull(perform(notifications.getNotification(3001).contentIntent));
    }

    /** The update-state and reschedule buttons hand the lead's state on under last_update_type. */
    @Test
    public void leadButtonsWorkFromTheLeadsState() throws Exception {
        // Lead L002 is in state contacted with next_state meeting; the reschedule button carries
        // last_update_type meeting.
        push("type", "2", "id", "2002", "title", "Meera Textiles",
                "buttons", "[{\"text\":\"Update\",\"code\":\"update-state\",\"params\":{\"code\":\"L002\",\"name\":\"Meera Textiles\",\"last_update_type\":\"contacted\",\"next_state\":\"meeting\"}},"
                + "{\"text\":\"Reschedule\",\"code\":\"reschedule\",\"params\":{\"code\":\"L002\",\"last_update_type\":\"meeting\"}}]");
        Notification shown = notifications.getNotification(2002);
        final UpdateLeadStateActivity update = Robolectric.buildActivity(UpdateLeadStateActivity.class, perform(shown.actions[0].actionIntent)).setup().get();
        final ViewGroup fields = (ViewGroup) update.findViewById(IdResources.input_fields);
        Spinner states = (Spinner) fields.getChildAt(0);
        // The state spinner offers four states, with the one named by next_state already selected.
        assertEquals(4, states.getAdapter().getCount());
        assertEquals("Meeting scheduled", states.getSelectedItem().toString());
        // The meeting fields are added after the selection and not at once, so the test waits
        // until the second child holds two views.
        AppHarness.waitUntil("the meeting fields", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fields.getChildCount() > 1 && ((ViewGroup) fields.getChildAt(1)).getChildCount() == 2;
            }
        });
        // In the meeting field the date picker is child 1 and the time picker child 2, as in
        // InputFieldsTest.
        ViewGroup meeting = (ViewGroup) ((ViewGroup) fields.getChildAt(1)).getChildAt(0);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        FormHarness.pickDate(meeting.getChildAt(1), tomorrow);
        FormHarness.pickTime(meeting.getChildAt(2), 16, 0);
        update.findViewById(IdResources.submit).performClick();
        // The submit is sent to the server in the background; the test polls until the lead's
        // last_update_type becomes meeting.
        AppHarness.waitUntil("the lead to move", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.lead("L002").contains("\"last_update_type\":\"meeting\"");
            }
        });

        UpdateMeetingActivity reschedule = Robolectric.buildActivity(UpdateMeetingActivity.class, perform(shown.actions[1].actionIntent)).setup().get();
        ViewGroup field = (ViewGroup) ((ViewGroup) ((ViewGroup) reschedule.findViewById(IdResources.input_fields)).getChildAt(0)).getChildAt(0);
        // Opened from a lead in state meeting, the reschedule form preselects the 45-minute
        // duration in the spinner at child 3.
        assertEquals("45 minutes", ((Spinner) field.getChildAt(3)).getSelectedItem().toString());
    }

    @Test
    public void notificationsList() throws Exception {
        // Opens MainActivity on the notifications menu and waits for the three rows the server
        // returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(loggedIn).putExtra("selected_menu", "notifications")).setup().get();
        BaseListFragment list = AppHarness.waitForList(main, 3);
        assertEquals("Notifications (3)", main.getTitle().toString());
        View row = list.getListAdapter().getView(0, null, list.getListView());
        // The first row has a third button, so its third action container is shown.
        assertEquals(View.VISIBLE, row.findViewById(IdResources.action_3_container).getVisibility());

        int tracked = server.requests("/track");
        // The second action on the row is Call, which opens the dialer.
        row.findViewById(IdResources.action_2_container).performClick();
        AppHarness.runStartedServices(app);
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        list.onListItemClick(list.getListView(), row, 0, 0);
        AppHarness.runStartedServices(app);
        assertEquals("L001", shadowOf(app).getNextStartedActivity().getStringExtra("code"));
        // Taps in this list send no /track request, unlike the notification body above.
        assertEquals(tracked, server.requests("/track"));
    }
}
