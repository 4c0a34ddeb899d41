/*
 * Covers call tracking and analytics under Robolectric against a local backend started and stopped
 * around each test. The call helper replays a call as broadcasts: the dialled number, off-hook,
 * two minutes of looper time, then idle. It then runs any started services, so a report to the
 * backend has been sent when it returns. One test checks that only a call to a lead's number is
 * reported and added to that lead. The others check that login and custom events, and screen views
 * with timings, reach the analytics endpoints and the "GoogleAnalytics" log.
 */
package in.lansavik.android.base.util;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import in.lansavik.android.base.AppHarness;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.activity.LoginActivity;
import in.lansavik.android.base.activity.MainActivity;
import in.lansavik.android.base.lead.LeadDetailsActivity;
import in.lansavik.backend.BackendServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTrackingAndEventsTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.startBackend(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A call as the phone reports it: dialled, answered, two minutes, hung up. */
    private void call(String number) throws Exception {
        // Only this first broadcast carries the number; the state broadcasts that follow carry
        // none.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        // Advances the main looper's clock by two minutes between off-hook and idle, so the call
        // has a length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        AppHarness.runStartedServices(app);
    }

    @Test
    public void outgoingCallToALeadIsReported() throws Exception {
        AppHarness.login(server, "asha@lansavik.example", "asha123");
        // The lead details start with two updates, which the poll below waits for before any call
        // is made.
        final LeadDetailsActivity details = Robolectric.buildActivity(LeadDetailsActivity.class,
                new Intent().putExtra("code", "L001")).setup().get();
        final ListView updates = (ListView) details.findViewById(IdResources.updates);
        AppHarness.waitUntil("the lead", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updates.getAdapter() != null && updates.getAdapter().getCount() == 2;
            }
        });

        // A number that belongs to no lead sends no /atc request.
        call("+919800000000");
        assertEquals(0, server.requests("/atc"));

        // This number matches lead L001, so one /atc request is sent and the lead gains a Call
        // update whose value is the dialled number.
        call("+919812300012");
        assertEquals(1, server.requests("/atc"));
        assertTrue(server.lead("L001").matches(".*\"name\":\"Call\".*\"value\":\"\\+919812300012\".*"));
        // The open details screen reloads, growing its updates list from two rows to three.
        AppHarness.waitUntil("the reload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updates.getAdapter().getCount() == 3;
            }
        });
    }

    @Test
    public void eventsAreRecordedAndFlushed() throws Exception {
        // Logs in through the screen, not through AppHarness.login, so the app itself records the
        // login event.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(IdResources.username)).setText("asha@lansavik.example");
        ((EditText) login.findViewById(IdResources.password)).setText("asha123");
        login.findViewById(IdResources.submit).performClick();
        AppHarness.waitUntil("the login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // Tears the login activity down before polling; both the login event for distinct_id U001
        // and a separate user-profile record with the user's name must arrive.
        controller.pause().stop().destroy();
        AppHarness.waitUntil("the login event", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.analytics().toString().matches(".*\"event\":\"login\".*\"distinct_id\":\"U001\".*");
            }
        });
        AppHarness.waitUntil("the user's details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.analytics().toString().contains("\"$name\":\"Asha Rao\"");
            }
        });

        // start, addData and record queue an event, and sendEventsToServer sends the queue.
        EventManager.start(app, "lead_added").addData("code", "L100").record();
        EventManager.sendEventsToServer(app);
        AppHarness.waitUntil("the form's event", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The [^}]* in the pattern keeps the code match inside this event's properties
                // object.
                return server.analytics().toString().matches(".*\"event\":\"lead_added\",\"properties\":\\{[^}]*\"code\":\"L100\".*");
            }
        });
        // Every sent event carries a time_stamp field.
        assertTrue(server.analytics().toString().contains("\"time_stamp\""));
    }

    @Test
    public void screenViewsAndTimingsReachAnalytics() {
        Intent loggedIn = AppHarness.login(server, "asha@lansavik.example", "asha123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, loggedIn).setup().get();
        AppHarness.waitUntil("the leads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests("/v2/bulk/leads") > 0;
            }
        });
        // The leads request shows the list screen loaded; idling then lets the analytics hits
        // reach the log. In those hits cd is the screen name, cd1 and cd2 are custom dimensions
        // and utc is the timing category.
        shadowOf(Looper.getMainLooper()).idle();
        String hits = ShadowLog.getLogsForTag("GoogleAnalytics").toString();
        assertTrue(hits.contains("&cd=LeadListActivity"));
        assertTrue(hits.contains("&cd1=lansavik"));
        assertTrue(hits.contains("&cd2=U001"));
        assertTrue(hits.contains("&utc=Network"));
    }
}
