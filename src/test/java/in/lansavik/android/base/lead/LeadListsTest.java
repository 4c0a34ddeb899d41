/*
 * Drives the main screen's lead lists under Robolectric against a backend that each test starts
 * and tearDown stops. A test logs in, builds MainActivity (optionally naming a menu through the
 * "selected_menu" extra), and then reads whatever list fragment sits in the content frame. The
 * helpers idle the main looper before looking up that fragment, wait for a row count through
 * AppHarness, render single rows through the list adapter and click children of the drawer's
 * expandable menu. The assertions cover titles, row text and colours, search and region filters,
 * option-menu items, the pending badge and the intents that open lead details.
 */
package in.lansavik.android.base.lead;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import in.lansavik.android.base.AppHarness;
import in.lansavik.android.base.ColorResources;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.activity.MainActivity;
import in.lansavik.android.base.fragment.ActivityFeedFragment;
import in.lansavik.android.base.fragment.BaseListFragment;
import in.lansavik.android.base.offline.PendingActivity;
import in.lansavik.android.base.preferences.PreferenceStore;
import in.lansavik.backend.BackendServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeadListsTest {
    private Application app;
    private BackendServer server;
    /**
     * Set by openMain and read by shown, pick and the row lookups, so openMain must run before any
     * of them.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.startBackend(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Logs in as the fixed test user to get the launch intent, then runs MainActivity through
     * create, start and resume. A null selectedMenu leaves the extra out, so the activity opens on
     * its default list. Each call replaces main, so the later helpers act on the newest activity.
     */
    private MainActivity openMain(String selectedMenu) {
        Intent intent = AppHarness.login(server, "asha@lansavik.example", "asha123");
        if (selectedMenu != null) {
            intent.putExtra("selected_menu", selectedMenu);
        }
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return main;
    }

    private BaseListFragment shown() {
        // Drains queued main-looper work first, so a fragment swap started by a drawer click is
        // committed before the content frame is read. The cast fails if the frame holds anything
        // other than a BaseListFragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (BaseListFragment) main.getFragmentManager().findFragmentById(IdResources.content_frame);
    }

    /** Waits until the shown list has the given number of rows. */
    private BaseListFragment waitForRows(int rows) {
        return AppHarness.waitForList(main, rows);
    }

    private View row(BaseListFragment list, int position) {
        // Asks the adapter for a new row with no recycled view, so a row's fields can be read
        // whether or not the list has been laid out.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void pick(int group, int child) {
        ExpandableListView drawer = (ExpandableListView) main.findViewById(IdResources.left_drawer);
        // A child has a flat list position only while its group is expanded, so the group is
        // expanded before the packed (group, child) position is converted and clicked.
        drawer.expandGroup(group);
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    @Test
    public void menuItemsOpenTheirLists() {
        // With no menu named, the new-leads list opens and the title counts its rows: three rows
        // give "New leads (3)".
        openMain(null);
        assertTrue(shown() instanceof LeadsFragment);
        waitForRows(3);
        assertEquals("New leads (3)", main.getTitle().toString());

        // Child 2 of group 0 opens the calendar and child 0 of group 2 opens the activity feed.
        pick(0, 2);
        assertTrue(shown() instanceof CalendarFragment);
        assertEquals("Calendar", main.getTitle().toString());

        pick(2, 0);
        assertTrue(shown() instanceof ActivityFeedFragment);
        assertEquals("Recent activity", main.getTitle().toString());

        // A second launch that names the feed in the intent shows it without any drawer click.
        openMain("activity_feed");
        assertTrue(shown() instanceof ActivityFeedFragment);
    }

    @Test
    public void leadsList() throws Exception {
        // Two empty files are placed in the cache's pending folder, which is why the badge count
        // below starts with 2.
        File pending = new File(app.getCacheDir(), "pending");
        assertTrue(pending.mkdirs());
        assertTrue(new File(pending, "1").createNewFile());
        assertTrue(new File(pending, "2").createNewFile());
        openMain(null);
        BaseListFragment list = waitForRows(3);
        assertEquals("Kiran Traders", text(row(list, 0), IdResources.name));
        assertEquals("New", text(row(list, 0), IdResources.status));
        assertEquals("Contacted", text(row(list, 1), IdResources.status));
        // Loading the new-leads list leaves a value under the "leads_new" preference key.
        assertNotNull(PreferenceStore.getPreferences(app, null, null).getString("leads_new", null));

        // The menu is filled through the fragment's own onCreateOptionsMenu to see which items it
        // makes visible.
        RoboMenu menu = new RoboMenu(main);
        list.onCreateOptionsMenu(menu, main.getMenuInflater());
        assertTrue(menu.findItem(IdResources.add_lead).isVisible());

        ((EditText) list.getView().findViewById(IdResources.search)).setText("TEXTILES");
        // The search is not case-sensitive: "TEXTILES" leaves only "Meera Textiles", and clearing
        // the box brings all three rows back.
        list = waitForRows(1);
        assertEquals("Meera Textiles", text(row(list, 0), IdResources.name));
        ((EditText) list.getView().findViewById(IdResources.search)).setText("");
        list = waitForRows(3);

        // The region spinner is the first child of the filters layout; position 2 leaves only
        // Sunrise Bakery.
        Spinner region = (Spinner) ((LinearLayout) list.getView().findViewById(IdResources.filters)).getChildAt(0);
        region.setSelection(2);
        list = waitForRows(1);
        assertEquals("Sunrise Bakery", text(row(list, 0), IdResources.name));

        // Opening row 0 of the filtered list starts the details screen with the lead's code, the
        // list's start state and a strings extra that includes the title format.
        list.onListItemClick(list.getListView(), null, 0, 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(LeadDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("L003", details.getStringExtra("code"));
        assertEquals("new", details.getStringExtra("start_state"));
        assertTrue(details.getStringExtra("strings").contains("New leads (%d)"));

        View badge = list.getView().findViewById(IdResources.pending);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(text(list.getView(), IdResources.num_pending).startsWith("2"));
        badge.performClick();
        assertEquals(PendingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followUpsOfferNoAddWithoutInputFields() {
        openMain(null);
        pick(0, 1);
        BaseListFragment list = waitForRows(1);
        assertEquals("Follow-ups (1)", main.getTitle().toString());
        RoboMenu menu = new RoboMenu(main);
        list.onCreateOptionsMenu(menu, main.getMenuInflater());
        assertFalse(menu.findItem(IdResources.add_lead).isVisible());
    }

    @Test
    public void calendarShowsMeetings() {
        openMain("calendar");
        BaseListFragment list = waitForRows(3);
        // The first meeting's name is drawn in the percentage_0 colour and the second meeting's is
        // not.
        int overdue = app.getResources().getColor(ColorResources.percentage_0);
        View first = row(list, 0);
        assertEquals("Meera Textiles", text(first, IdResources.name));
        assertEquals(overdue, ((TextView) first.findViewById(IdResources.name)).getCurrentTextColor());
        View upcoming = row(list, 1);
        assertEquals("Kiran Traders", text(upcoming, IdResources.name));
        assertFalse(overdue == ((TextView) upcoming.findViewById(IdResources.name)).getCurrentTextColor());

        // Clicking the second meeting opens the details of lead L001.
        list.onListItemClick(list.getListView(), upcoming, 1, 1);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(LeadDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("L001", details.getStringExtra("code"));
    }

    @Test
    public void activityFeed() {
        openMain("activity_feed");
        // The first row is the newest entry, with its title, description and a non-empty date.
        BaseListFragment list = waitForRows(3);
        View newest = row(list, 0);
        assertEquals("Branch visit", text(newest, IdResources.name));
        assertEquals("Met the branch manager", text(newest, IdResources.description));
        assertTrue(text(newest, IdResources.date).length() > 0);

        Spinner region = (Spinner) ((LinearLayout) list.getView().findViewById(IdResources.filters)).getChildAt(0);
        // Region position 1 keeps two entries, the first for Meera Textiles, and clicking the
        // second one opens L001.
        region.setSelection(1);
        list = waitForRows(2);
        assertEquals("Meera Textiles", text(row(list, 0), IdResources.name));

        list.onListItemClick(list.getListView(), null, 1, 1);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(LeadDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("L001", details.getStringExtra("code"));
    }
}
