/*
 * Drives the add-lead flow against a backend started for each test and stopped after it. Each test
 * logs in, waits for the leads list to show three rows, opens the add form through the list's add
 * action, fills it and submits. The tests cover three outcomes of a submit. A success returns
 * RESULT_OK and the list reloads with a fourth row. A server refusal keeps the form open. With no
 * network the request is queued as a file under the cache's pending folder, and is later sent or
 * deleted from the pending screen.
 */
package in.lansavik.android.base.lead;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import in.lansavik.android.base.AppHarness;
import in.lansavik.android.base.FormHarness;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.activity.MainActivity;
import in.lansavik.android.base.fragment.BaseListFragment;
import in.lansavik.android.base.model.Pending;
import in.lansavik.android.base.offline.PendingActivity;
import in.lansavik.backend.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddLeadTest {
    private Application app;
    private BackendServer server;
    private MainActivity main;
    /**
     * Reassigned by each waitForLeads call, so it always points at the list that last reached the
     * expected row count.
     */
    private BaseListFragment leads;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.startBackend(app);
        // setup() takes the main activity through create, start and resume, so its list starts
        // loading before the wait below.
        main = Robolectric.buildActivity(MainActivity.class, AppHarness.login(server, "asha@lansavik.example", "asha123")).setup().get();
        // Three rows is what this user sees before any lead is added; addLeadFromTheList later
        // waits for four.
        waitForLeads(3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitForLeads(int rows) {
        leads = AppHarness.waitForList(main, rows);
    }

    /** Opens the add form from the leads list's add action. */
    private AddLeadActivity openAddLead() {
        return openAddLeadScreen().get();
    }

    /**
     * Selects the add item on the list fragment and peeks at the intent the main activity started
     * for a result, leaving it queued. It checks that the intent targets the add form in the "new"
     * start state, then builds that form. Because the intent stays queued, addLeadFromTheList can
     * later take it with getNextStartedActivityForResult to hand a result back.
     */
    private ActivityController<AddLeadActivity> openAddLeadScreen() {
        leads.onOptionsItemSelected(new RoboMenuItem(IdResources.add_lead));
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(AddLeadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("new", intent.getStringExtra("start_state"));
        return Robolectric.buildActivity(AddLeadActivity.class, intent).setup();
    }


    /**
     * Finds fields by child index. Child 0 of input_fields is the name. Child 1 is a group holding
     * the phone at 0, a spinner at 3 and the meeting row at 4, with its date at 1 and time at 2.
     * Spinner index 1 is what the server later stores as the value "Walk-in". Any layout change
     * breaks these casts or returns null.
     */
    private static void fill(AddLeadActivity form, String name, String phone) {
        ViewGroup fields = (ViewGroup) form.findViewById(IdResources.input_fields);
        ((EditText) fields.getChildAt(0)).setText(name);
        ViewGroup group = (ViewGroup) fields.getChildAt(1);
        ((EditText) group.getChildAt(0)).setText(phone);
        ((Spinner) group.getChildAt(3)).setSelection(1);
        ViewGroup meeting = (ViewGroup) group.getChildAt(4);
        // The meeting is dated one day after the current time, at 11:30.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        FormHarness.pickDate(meeting.getChildAt(1), tomorrow);
        FormHarness.pickTime(meeting.getChildAt(2), 11, 30);
    }

    /**
     * The submit finishes asynchronously against the backend, so isFinishing is polled rather than
     * checked straight after the click.
     */
    private void waitUntilFinished(final Activity activity) {
        AppHarness.waitUntil("the form to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Waits for the server's toast refusing Kiran Traders' phone (9812300011). */
    private static void waitForTheDuplicatePhoneRefusal() {
        AppHarness.waitUntil("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The whole toast text must match, so different wording keeps the wait from
                // succeeding.
                return "A lead with phone 9812300011 exists: Kiran Traders".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void addLeadFromTheList() {
        ActivityController<AddLeadActivity> screen = openAddLeadScreen();
        // The list's strings name the form, also once it is recreated (a rotation).
        assertEquals("New lead", screen.get().getTitle().toString());
        screen.recreate();
        AddLeadActivity form = screen.get();
        assertEquals("New lead", form.getTitle().toString());
        ViewGroup fields = (ViewGroup) form.findViewById(IdResources.input_fields);
        // Two top-level children, the name and a group of six, which are the positions fill
        // depends on.
        assertEquals(2, fields.getChildCount());
        assertEquals(6, ((ViewGroup) fields.getChildAt(1)).getChildCount());

        // An empty submit is refused before any request: a toast, an error on the name field, and
        // the form stays open.
        form.findViewById(IdResources.submit).performClick();
        assertEquals(app.getString(StringIds.error_empty_field), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(StringIds.error_required), ((EditText) fields.getChildAt(0)).getError().toString());
        assertFalse(form.isFinishing());

        fill(form, "Nila Foods", "9812399999");
        form.findViewById(IdResources.submit).performClick();
        waitUntilFinished(form);
        assertEquals(app.getString(StringIds.add_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The first lead this backend creates gets code L100, the same code the offline test
        // checks stays empty.
        String lead = server.lead("L100");
        assertTrue(lead.contains("\"name\":\"Nila Foods\""));
        assertTrue(lead.contains("\"value\":\"Walk-in\""));
        // A date_string key shows the meeting date picked in fill was sent.
        assertTrue(lead.contains("\"date_string\""));

        // Delivers RESULT_OK for the intent still queued from openAddLeadScreen's peek; the list
        // reloads and shows the new lead as a fourth row.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitForLeads(4);
    }

    @Test
    public void refusedLeadKeepsTheFormOpen() {
        AddLeadActivity form = openAddLead();
        fill(form, "Kiran Traders again", "9812300011");
        form.findViewById(IdResources.submit).performClick();
        // This phone already belongs to an existing lead, so the server refuses the submit.
        waitForTheDuplicatePhoneRefusal();
        assertFalse(form.isFinishing());
        // The buttons row is visible again, so the user can change the form and resubmit.
        assertEquals(View.VISIBLE, form.findViewById(IdResources.buttons).getVisibility());
    }

    @Test
    public void offlineSubmitWaitsInThePendingQueue() throws Exception {
        AddLeadActivity form = openAddLead();
        fill(form, "Nila Foods", "9812399999");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the submit is queued instead of sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        form.findViewById(IdResources.submit).performClick();
        waitUntilFinished(form);
        assertEquals(app.getString(StringIds.add_pending), ShadowToast.getTextOfLatestToast());
        // Each queued request is one file under cache/pending.
        File[] pending = new File(app.getCacheDir(), "pending").listFiles();
        assertEquals(1, pending.length);
        // The lead's name does not appear in the file's bytes read as UTF-8 text.
        assertFalse(new String(Files.readAllBytes(pending[0].toPath()), "UTF-8").contains("Nila Foods"));
        assertNull(server.lead("L100"));

        AddLeadActivity second = openAddLead();
        // The second queued add reuses the existing lead's phone, so the server will refuse it
        // once it is sent.
        fill(second, "Vasanth Hardware Annex", "9812300011");
        second.findViewById(IdResources.submit).performClick();
        waitUntilFinished(second);

        // Reconnects to Wi-Fi before the pending screen opens, so its uploads reach the backend.
        shadowOf(connectivity).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        ActivityController<PendingActivity> pendingScreen = Robolectric.buildActivity(PendingActivity.class).setup();
        // A confirmation left open while the screen is recreated (a rotation) has lost its row, so
        // it closes.
        ListView rows = pendingScreen.get().getListView();
        rows.getAdapter().getView(0, null, rows).findViewById(IdResources.submit).performClick();
        // Idling lets the confirmation dialog attach before the recreate.
        shadowOf(Looper.getMainLooper()).idle();
        pendingScreen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        final PendingActivity screen = pendingScreen.get();
        assertNull(screen.getFragmentManager().findFragmentByTag("ConfirmationDialog"));
        final ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Queue order is not assumed. The entry whose body holds the duplicate phone is the
        // refused one, so refused is 0 or 1 and 1 - refused is the other entry.
        int refused = ((Pending) list.getAdapter().getItem(0)).getBody().contains("9812300011") ? 0 : 1;
        View first = list.getAdapter().getView(refused, null, list);
        // Add requests are labelled with the ten characters "Add lead: " followed by more text.
        assertEquals("Add lead: ", ((android.widget.TextView) first.findViewById(IdResources.name)).getText().toString().substring(0, 10));

        // The server refuses the duplicate phone: its reason shows and the lead stays queued.
        first.findViewById(IdResources.submit).performClick();
        confirm(screen);
        waitForTheDuplicatePhoneRefusal();
        // After the refusal the row and its file both remain.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, new File(app.getCacheDir(), "pending").listFiles().length);

        list.getAdapter().getView(1 - refused, null, list).findViewById(IdResources.submit).performClick();
        confirm(screen);
        // Uploading removes the row, so the wait watches the adapter count.
        AppHarness.waitUntil("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals(app.getString(StringIds.add_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(app.getCacheDir(), "pending").listFiles().length);
        assertTrue(server.lead("L100").contains("Nila Foods"));

        // The refused entry is deleted rather than sent. Its file goes, the pending screen
        // finishes once nothing is queued, and no second lead L101 reaches the server.
        list.getAdapter().getView(0, null, list).findViewById(IdResources.delete).performClick();
        confirm(screen);
        assertEquals(0, new File(app.getCacheDir(), "pending").listFiles().length);
        assertTrue(screen.isFinishing());
        assertNull(server.lead("L101"));
    }

    /**
     * Idles the main looper so the ConfirmationDialog fragment is attached, then presses its
     * positive button. It idles again so the work posted by the click runs before the caller
     * asserts. The call fails with NullPointerException if no dialog with that tag is showing.
     */
    private static void confirm(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ConfirmationDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
