/*
 * Tests the lead details screen opened from the main leads list. setUp logs in and waits for three
 * leads. openFirstLead taps the first lead, builds the details activity from the intent that tap
 * started, and waits until its text rows reach the expected count. The tests check the rows and
 * updates shown, the toggle for additional fields, and the call-tracking numbers stored. They also
 * check the intents of the follow-up forms, that returning RESULT_OK reloads both the lead and the
 * leads list, and that a broadcast reloads the lead.
 */
package in.lansavik.android.base.lead;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import in.lansavik.android.base.AppHarness;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.activity.MainActivity;
import in.lansavik.android.base.fragment.BaseListFragment;
import in.lansavik.android.base.model.LeadCallStatus;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.backend.BackendServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeadDetailsTest {
    private Application app;
    private BackendServer server;
    private MainActivity main;
    private BaseListFragment leads;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.startBackend(app);
        main = Robolectric.buildActivity(MainActivity.class, AppHarness.login(server, "asha@lansavik.example", "asha123")).setup().get();
        leads = AppHarness.waitForList(main, 3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the first lead in the list and opens its details from the intent the tap started. */
    private LeadDetailsActivity openFirstLead(final int rows) {
        leads.onListItemClick(leads.getListView(), null, 0, 0);
        // Peeking leaves the intent queued on the main activity.
        // formsStartWithTheLeadAndReloadOnSuccess later takes it with
        // getNextStartedActivityForResult to return a result to the list.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        final LeadDetailsActivity details = Robolectric.buildActivity(LeadDetailsActivity.class, intent).setup().get();
        // The details load asynchronously, so text_fields is polled until it has exactly rows
        // children.
        AppHarness.waitUntil("the lead's rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return content(details).getChildCount() == rows;
            }
        });
        return details;
    }

    private static ViewGroup content(Activity details) {
        return (ViewGroup) details.findViewById(IdResources.text_fields);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Callers read the current count first and wait for exactly one more, so the wait proves a
     * single reload rather than any traffic.
     */
    private void waitForRequests(final String path, final int count) {
        AppHarness.waitUntil(count + " requests of " + path, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests(path) == count;
            }
        });
    }

    @Test
    public void leadRowOpensTheLead() {
        LeadDetailsActivity details = openFirstLead(5);
        assertEquals("Kiran Traders", details.getTitle().toString());
        // Rows are read by index: 0 name, 1 last updated state, 2 phone, 3 city.
        ViewGroup rows = content(details);
        assertEquals("Name", text(rows.getChildAt(0), IdResources.name));
        assertEquals("Kiran Traders", text(rows.getChildAt(0), IdResources.value));
        assertEquals("Last updated state", text(rows.getChildAt(1), IdResources.name));
        assertEquals("New", text(rows.getChildAt(1), IdResources.value));
        assertEquals("9812300011", text(rows.getChildAt(2), IdResources.value));
        assertEquals("Bengaluru", text(rows.getChildAt(3), IdResources.value));

        ListView updates = (ListView) details.findViewById(IdResources.updates);
        // Two items: position 0 is the header with the meeting box, and position 1 is the lead's
        // single update.
        assertEquals(2, updates.getAdapter().getCount());
        View header = updates.getAdapter().getView(0, null, updates);
        assertEquals(View.VISIBLE, header.findViewById(IdResources.meeting_container).getVisibility());
        assertTrue(text(header, IdResources.meeting_time).length() > 0);
        ViewGroup update = (ViewGroup) updates.getAdapter().getView(1, null, updates);
        // In an update row, child 1 holds the state and child 2 the value "Walk-in" chosen when
        // the lead was added.
        assertEquals("New", text(update.getChildAt(1), IdResources.value));
        assertEquals("Walk-in", text(update.getChildAt(2), IdResources.value));

        // Additional fields start hidden; each toggle click flips both their visibility and the
        // toggle's label.
        View additional = details.findViewById(IdResources.additional_text_fields);
        assertEquals(View.GONE, additional.getVisibility());
        details.findViewById(IdResources.toggle).performClick();
        assertEquals(View.VISIBLE, additional.getVisibility());
        assertEquals("Less details", text(details.findViewById(IdResources.toggle), IdResources.toggle_text));
        details.findViewById(IdResources.toggle).performClick();
        assertEquals(View.GONE, additional.getVisibility());

        // Opening the lead records call-tracking data in preferences, and both numbers must match
        // it.
        LeadCallStatus callStatus = BasePreferences.getLeadCallStatus(app);
        assertTrue(callStatus.endsWithStoredNumber("+919812300011"));
        assertTrue(callStatus.endsWithStoredNumber("+919812300012"));
    }

    @Test
    public void formsStartWithTheLeadAndReloadOnSuccess() {
        LeadDetailsActivity details = openFirstLead(5);
        ShadowActivity shadow = shadowOf(details);

        details.findViewById(IdResources.update_state).performClick();
        Intent update = shadow.getNextStartedActivityForResult().intent;
        assertEquals(UpdateLeadStateActivity.class.getName(), update.getComponent().getClassName());
        // The state form receives the lead as JSON in the "input" extra, identified by code L001.
        assertTrue(update.getStringExtra("input").contains("\"code\":\"L001\""));

        ListView updates = (ListView) details.findViewById(IdResources.updates);
        updates.getAdapter().getView(0, null, updates).findViewById(IdResources.btn_update_meeting).performClick();
        Intent meeting = shadow.getNextStartedActivityForResult().intent;
        assertEquals(UpdateMeetingActivity.class.getName(), meeting.getComponent().getClassName());

        shadow.clickMenuItem(IdResources.edit);
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EditLeadActivity.class.getName(), edit.getComponent().getClassName());
        // The edit form starts in "edit_new", unlike the add form's "new".
        assertEquals("edit_new", edit.getStringExtra("start_state"));

        int loads = server.requests("/lead");
        // A RESULT_OK from the state form makes the details screen fetch /lead once more and set
        // its own result to RESULT_OK.
        shadow.receiveResult(update, Activity.RESULT_OK, null);
        waitForRequests("/lead", loads + 1);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());

        int lists = server.requests("/v2/bulk/leads");
        // That result, delivered to the main screen for the intent peeked in openFirstLead, makes
        // the leads list refetch /v2/bulk/leads once.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitForRequests("/v2/bulk/leads", lists + 1);
    }

    @Test
    public void callTrackingBroadcastReloadsTheLead() {
        openFirstLead(5);
        int loads = server.requests("/lead");
        // A broadcast with this action reaches the open details screen once the main looper idles,
        // and it fetches /lead once more.
        app.sendBroadcast(new Intent("in.lansavik.android.atc"));
        shadowOf(Looper.getMainLooper()).idle();
        waitForRequests("/lead", loads + 1);
    }
}
