/*
 * Robolectric tests for the hotspot and user-activity lists in the main activity and the forms
 * opened from them, run against a local backend that is started and logged into before each test.
 * The list tests open MainActivity with a "selected_menu" extra and wait until the list fragment
 * shows a set number of rows. They then filter with the search box, click rows or menu items, and
 * build the next activity from the captured intent. Forms are filled through the last child group
 * of their input_fields container and submitted. Each must close with RESULT_OK and leave the new
 * item on the server, and handing that result back to the main activity must reload the list with
 * one more row.
 */
package in.lansavik.android.base.hotspots;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import in.lansavik.android.base.AppHarness;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.activity.MainActivity;
import in.lansavik.android.base.fragment.BaseListFragment;
import in.lansavik.android.base.lead.AddLeadActivity;
import in.lansavik.android.base.location.GeofenceTransitionService;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.user_activity.VymoBaseAddUserActivity;
import in.lansavik.android.base.user_activity.VymoBaseUserActivityDetailsActivity;
import in.lansavik.backend.BackendServer;

import java.util.List;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotspotsAndActivitiesTest {
    private Application app;
    private BackendServer server;
    private Intent loggedIn;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.startBackend(app);
        loggedIn = AppHarness.login(server, "asha@lansavik.example", "asha123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BaseListFragment open(String menuItem, final int rows) {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(loggedIn).putExtra("selected_menu", menuItem)).setup().get();
        // Returns only once the fragment lists exactly the given number of rows, so tests can read
        // rows right away.
        return waitForRows(rows);
    }

    private BaseListFragment waitForRows(int rows) {
        // Tests reassign their list variable from this after every search, so they always work on
        // the fragment the harness returned.
        return AppHarness.waitForList(main, rows);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ViewGroup group(Activity form) {
        ViewGroup fields = (ViewGroup) form.findViewById(IdResources.input_fields);
        // The form's editable fields sit in the last child of input_fields; tests reach each field
        // by its position there, which differs per form.
        return (ViewGroup) fields.getChildAt(fields.getChildCount() - 1);
    }

    private void submit(final Activity form) {
        // If the form rejects the input and stays open, the wait below times out instead of the
        // result check failing.
        form.findViewById(IdResources.submit).performClick();
        AppHarness.waitUntil("the form to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void hotspots() {
        BaseListFragment list = open("hotspots", 2);
        assertEquals("Hotspots (2)", main.getTitle().toString());
        View market = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("Market", text(market, IdResources.type));
        assertEquals("KR Market", text(market, IdResources.name));
        assertEquals("Not mapped", text(market, IdResources.mapped));
        // The second hotspot hides its mapped label instead of showing "Not mapped".
        assertEquals(View.GONE, list.getListAdapter().getView(1, null, list.getListView()).findViewById(IdResources.mapped).getVisibility());

        // Both hotspots are stored in preferences keyed by code, even though only one gets a
        // geofence below.
        assertTrue(BasePreferences.getHotspots(app).keySet().containsAll(java.util.Arrays.asList("H001", "H002")));
        // The PendingIntent is rebuilt the same way as one aimed at GeofenceTransitionService, so
        // LocationClient returns the fences registered with it: just H001.
        PendingIntent fences = PendingIntent.getService(app, 0, new Intent(app, GeofenceTransitionService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        List<Geofence> geofences = LocationClient.getGeofences(fences);
        assertEquals(1, geofences.size());
        assertEquals("H001", geofences.get(0).getRequestId());

        ((EditText) list.getView().findViewById(IdResources.search)).setText("road");
        // Searching "road" leaves only the MG Road hotspot, at position 0 since this list has no
        // header.
        list = waitForRows(1);
        list.onListItemClick(list.getListView(), null, 0, 0);
        Intent detailsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("H001", detailsIntent.getStringExtra("code"));
        final HotspotDetailsActivity details = Robolectric.buildActivity(HotspotDetailsActivity.class, detailsIntent).setup().get();
        AppHarness.waitUntil("the hotspot", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Details load in the background, so the wait ends once both text fields are
                // filled in.
                return ((ViewGroup) details.findViewById(IdResources.text_fields)).getChildCount() == 2;
            }
        });
        assertEquals("MG Road branch", text(((ViewGroup) details.findViewById(IdResources.text_fields)).getChildAt(0), IdResources.value));

        list.onOptionsItemSelected(new RoboMenuItem(IdResources.add_hotspot));
        Intent addIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        AddOrUpdateHotspotActivity add = Robolectric.buildActivity(AddOrUpdateHotspotActivity.class, addIntent).setup().get();
        ((EditText) group(add).getChildAt(0)).setText("Hebbal dealer");
        ((Spinner) group(add).getChildAt(1)).setSelection(3);
        submit(add);
        // The backend stores the new hotspot under code H100.
        assertTrue(server.item("H100").contains("\"type\":\"Dealer\""));
        ((EditText) list.getView().findViewById(IdResources.search)).setText("");
        // Feeding RESULT_OK back for the add intent is what makes the list reload.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, null);
        waitForRows(3);
    }

    @Test
    public void userActivities() {
        BaseListFragment list = open("user_activities", 2);
        ListView listView = list.getListView();
        // The list has one header view, so data row 0 sits at list position 1, which is why the
        // click below uses 1.
        assertEquals(1, listView.getHeaderViewsCount());
        assertEquals("Activities (2)", main.getTitle().toString());

        ((EditText) list.getView().findViewById(IdResources.search)).setText("scheme");
        list = waitForRows(1);
        list.onListItemClick(listView, null, 1, 1);
        Intent detailsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VymoBaseUserActivityDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
        assertEquals("A002", detailsIntent.getStringExtra("code"));

        list.onOptionsItemSelected(new RoboMenuItem(IdResources.add_user_activity));
        Intent addIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        VymoBaseAddUserActivity add = Robolectric.buildActivity(VymoBaseAddUserActivity.class, addIntent).setup().get();
        ((EditText) group(add).getChildAt(0)).setText("Village camp");
        ((Spinner) group(add).getChildAt(1)).setSelection(1);
        submit(add);
        assertTrue(server.item("A100").contains("\"name\":\"Village camp\""));
        ((EditText) list.getView().findViewById(IdResources.search)).setText("");
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, null);
        waitForRows(3);
    }

    @Test
    public void customersPicker() throws Exception {
        // Built without an intent, so the form opens empty.
        ActivityController<VymoBaseAddUserActivity> form = Robolectric.buildActivity(VymoBaseAddUserActivity.class).setup();
        // The form goes to the background, its state saved, and comes back: the customers still
        // follow the village.
        form.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        VymoBaseAddUserActivity add = form.get();
        // The village field is at position 3 in the group; choosing a village with its spinner
        // narrows the customers in field 4.
        ViewGroup village = (ViewGroup) group(add).getChildAt(3);
        ((Spinner) village.getChildAt(0)).setSelection(1);
        // Draining the looper lets the customers field reload for the new village before it is
        // opened.
        shadowOf(Looper.getMainLooper()).idle();
        View customers = group(add).getChildAt(4);
        customers.findViewById(IdResources.selected_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) add.getFragmentManager().findFragmentByTag("customers");
        ListView options = ((AlertDialog) picker.getDialog()).getListView();
        // The chosen village has two customers, shown in this order.
        assertEquals(2, options.getAdapter().getCount());
        assertEquals("Gowda Farms", options.getAdapter().getItem(0).toString());
        assertEquals("Hosur Traders", options.getAdapter().getItem(1).toString());
        // Checking the second option and pressing OK must put its name into the field's selected
        // text.
        options.performItemClick(options.getChildAt(1), 1, 1);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hosur Traders", text(customers, IdResources.selected_text));
    }

    @Test
    public void referralServiceFeedsTheReferralField() throws Exception {
        // The first run of the referral service downloads and stores the referrals.
        app.startService(new Intent(app, in.lansavik.android.base.util.VymoReferralService.class));
        AppHarness.runStartedServices(app);
        assertEquals(2, BasePreferences.getReferrals(app).getResults().size());
        // A second run must not add duplicates: the stored count stays at 2.
        app.startService(new Intent(app, in.lansavik.android.base.util.VymoReferralService.class));
        AppHarness.runStartedServices(app);
        assertEquals(2, BasePreferences.getReferrals(app).getResults().size());

        // The "start_state" extra set to "new" opens the lead form for a new lead.
        AddLeadActivity add = Robolectric.buildActivity(AddLeadActivity.class, new Intent().putExtra("start_state", "new")).setup().get();
        // The referral field is at position 5, its first child being the auto-complete box fed
        // from the stored referrals.
        AutoCompleteTextView referral = (AutoCompleteTextView) ((ViewGroup) group(add).getChildAt(5)).getChildAt(0);
        assertEquals(2, referral.getAdapter().getCount());
        assertEquals("Suresh & Sons", referral.getAdapter().getItem(1).toString());
    }
}
