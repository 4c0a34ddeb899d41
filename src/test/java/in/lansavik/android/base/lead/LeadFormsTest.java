/*
 * Exercises the forms started from the lead details screen. setUp logs in, opens the first lead's
 * details, and waits until row 3 shows its city. Each test takes the intent the details screen
 * started, builds the form from it, fills it and submits. submitAndReturn waits for the form to
 * finish and hands its result code back to the details screen, which reloads; waitForRow then
 * polls a details row until it shows the expected value. The tests cover edit, a state update, an
 * offline update with a preset next state, and a meeting reschedule across recreated pickers.
 */
package in.lansavik.android.base.lead;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import in.lansavik.android.base.AppHarness;
import in.lansavik.android.base.FormHarness;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.activity.MainActivity;
import in.lansavik.android.base.fragment.BaseListFragment;
import in.lansavik.android.base.model.Pending;
import in.lansavik.android.base.util.Util;
import in.lansavik.backend.BackendServer;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

import in.lansavik.android.JsonMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeadFormsTest {
    private Application app;
    private BackendServer server;
    private MainActivity main;
    private LeadDetailsActivity details;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.startBackend(app);
        main = Robolectric.buildActivity(MainActivity.class, AppHarness.login(server, "asha@lansavik.example", "asha123")).setup().get();
        BaseListFragment leads = AppHarness.waitForList(main, 3);
        leads.onListItemClick(leads.getListView(), null, 0, 0);
        details = Robolectric.buildActivity(LeadDetailsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // Waiting for the city value in row 3 ensures the lead data has loaded, not just the empty
        // layout.
        waitForRow(3, "Bengaluru");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * ViewGroup.getChildAt returns null for an index past the last child, which waitForRow allows
     * for while the rows are still loading.
     */
    private ViewGroup row(int index) {
        return (ViewGroup) ((ViewGroup) details.findViewById(IdResources.text_fields)).getChildAt(index);
    }

    private void waitForRow(final int index, final String value) {
        AppHarness.waitUntil("row " + index + " to show " + value, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewGroup row = row(index);
                return row != null && value.equals(((TextView) row.findViewById(IdResources.value)).getText().toString());
            }
        });
    }

    private <T extends Activity> T open(Class<T> form, Intent intent) {
        return Robolectric.buildActivity(form, intent).setup().get();
    }

    /** Submits the form and hands its result back to the details screen. */
    private void submitAndReturn(final Activity form, Intent started) {
        form.findViewById(IdResources.submit).performClick();
        AppHarness.waitUntil("the form to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.isFinishing();
            }
        });
        // The details screen gets whatever result code the form set, for the intent that started
        // the form.
        shadowOf(details).receiveResult(started, shadowOf(form).getResultCode(), null);
    }

    private static ViewGroup fields(Activity form) {
        return (ViewGroup) form.findViewById(IdResources.input_fields);
    }

    /**
     * In the meeting form the meeting row is the first child of input_fields' first child.
     */
    private static ViewGroup meeting(Activity form) {
        return (ViewGroup) ((ViewGroup) fields(form).getChildAt(0)).getChildAt(0);
    }

    private static Calendar tomorrow() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        return day;
    }

    @Test
    public void editLead() {
        ShadowActivity shadow = shadowOf(details);
        shadow.clickMenuItem(IdResources.edit);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        EditLeadActivity edit = open(EditLeadActivity.class, started);
        // In the edit form's first group, the phone is at 0 and the city at 1.
        ViewGroup group = (ViewGroup) fields(edit).getChildAt(0);
        assertEquals("9812300011", ((EditText) group.getChildAt(0)).getText().toString());
        EditText city = (EditText) group.getChildAt(1);
        assertEquals("Bengaluru", city.getText().toString());
        city.setText("Mysuru");
        submitAndReturn(edit, started);
        // The new city in row 3 proves the details reloaded after the result came back.
        waitForRow(3, "Mysuru");
    }

    @Test
    public void updateStateMovesTheLead() {
        details.findViewById(IdResources.update_state).performClick();
        Intent started = shadowOf(details).getNextStartedActivityForResult().intent;
        UpdateLeadStateActivity update = open(UpdateLeadStateActivity.class, started);
        Spinner states = (Spinner) fields(update).getChildAt(0);
        // "callback", which the config allows from "new" but names no state, is left out.
        assertEquals(4, states.getAdapter().getCount());
        // Index 0 is a prompt, leaving three real states; "Contacted" is preselected.
        assertEquals("Select the new state", states.getAdapter().getItem(0).toString());
        assertEquals("Contacted", states.getSelectedItem().toString());

        // Choosing index 2 adds the meeting fields asynchronously: child 1 of input_fields grows
        // to two children, a meeting row and an address box.
        states.setSelection(2);
        AppHarness.waitUntil("the meeting fields", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) fields(update).getChildAt(1)).getChildCount() == 2;
            }
        });
        ViewGroup group = (ViewGroup) fields(update).getChildAt(1);
        ViewGroup meeting = (ViewGroup) group.getChildAt(0);
        FormHarness.pickDate(meeting.getChildAt(1), tomorrow());
        FormHarness.pickTime(meeting.getChildAt(2), 16, 0);
        AutoCompleteTextView address = (AutoCompleteTextView) group.getChildAt(1);
        // The address box offers two suggestions; the first is typed in as the address.
        assertEquals(2, address.getAdapter().getCount());
        address.setText(address.getAdapter().getItem(0).toString());
        submitAndReturn(update, started);
        waitForRow(1, "Meeting scheduled");
        // The server stores the update as a meeting with the chosen address.
        assertTrue(server.lead("L001").contains("\"last_update_type\":\"meeting\""));
        assertTrue(server.lead("L001").contains("Lansavik branch, MG Road, Bengaluru"));
    }

    @Test
    public void nextStatePreselectsAndOfflineQueuesWithTheStateName() {
        details.findViewById(IdResources.update_state).performClick();
        Intent started = shadowOf(details).getNextStartedActivityForResult().intent;
        // The extra is set before the form is built, so the form hides its state spinner and
        // preselects "Lost".
        started.putExtra("next-state", "lost");
        UpdateLeadStateActivity update = open(UpdateLeadStateActivity.class, started);
        Spinner states = (Spinner) fields(update).getChildAt(0);
        assertEquals(View.GONE, states.getVisibility());
        assertEquals("Lost", states.getSelectedItem().toString());
        // The reason spinner appears as the first child of the second field group.
        Spinner reason = (Spinner) ((ViewGroup) fields(update).getChildAt(1)).getChildAt(0);
        reason.setSelection(1);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network the state update is queued instead of sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submitAndReturn(update, started);
        File[] pending = new File(app.getCacheDir(), "pending").listFiles();
        assertEquals(1, pending.length);
        // The queued file is a Pending in JSON. Its name joins the action with the lead's name,
        // and its description is the state's label "Lost" rather than the code "lost".
        Pending queued = JsonMapper.getInstance().fromJson(Util.readFile(app, pending[0]), Pending.class);
        assertEquals("Update lead: Kiran Traders", queued.getName());
        assertEquals("Lost", queued.getDescription());
    }

    @Test
    public void updateMeetingReschedulesIt() {
        ListView updates = (ListView) details.findViewById(IdResources.updates);
        updates.getAdapter().getView(0, null, updates).findViewById(IdResources.btn_update_meeting).performClick();
        Intent started = shadowOf(details).getNextStartedActivityForResult().intent;
        ActivityController<UpdateMeetingActivity> update = Robolectric.buildActivity(UpdateMeetingActivity.class, started).setup();
        ViewGroup meeting = meeting(update.get());
        Spinner date = (Spinner) meeting.getChildAt(1);
        Calendar now = Calendar.getInstance();
        now.add(Calendar.HOUR_OF_DAY, 26);
        // The date defaults to the day 26 hours from now, and the duration spinner to "1 hour".
        assertEquals(Util.dateToString(now.getTimeInMillis()), date.getSelectedItem().toString());
        assertEquals("1 hour", ((Spinner) meeting.getChildAt(3)).getSelectedItem().toString());

        // Each picker is left open while the form is recreated (a rotation), and still sets the
        // recreated form's field.
        Calendar later = tomorrow();
        // Three days ahead differs from the default date, so the assertion shows the picked value
        // reached the recreated form.
        later.add(Calendar.DAY_OF_MONTH, 2);
        FormHarness.tap(date);
        update.recreate();
        FormHarness.setDate(later);
        assertEquals(Util.dateToString(later.getTimeInMillis()),
                ((Spinner) meeting(update.get()).getChildAt(1)).getSelectedItem().toString());
        FormHarness.tap(meeting(update.get()).getChildAt(2));
        update.recreate();
        FormHarness.setTime(9, 15);
        submitAndReturn(update.get(), started);

        // Reopening the main screen with the calendar menu lists alerts; the rescheduled meeting
        // is the third, at the 09:15 picked above.
        MainActivity calendar = Robolectric.buildActivity(MainActivity.class, main.getIntent().putExtra("selected_menu", "calendar")).setup().get();
        BaseListFragment alerts = AppHarness.waitForList(calendar, 3);
        View last = alerts.getListAdapter().getView(2, null, alerts.getListView());
        assertEquals("Kiran Traders", ((TextView) last.findViewById(IdResources.name)).getText().toString());
        assertEquals("09:15 AM", ((TextView) last.findViewById(IdResources.time)).getText().toString());
    }
}
