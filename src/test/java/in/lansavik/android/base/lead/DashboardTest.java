/*
 * Checks the dashboard against a backend started per test. setUp logs in and opens the main screen
 * with the dashboard menu selected, and each test waits for the region rows before reading charts.
 * segments turns one bar chart into a short string of weights and texts, so a single assertion
 * covers a whole chart. The tests cover the overall header, the rows per region, a reload after
 * the period's start date changes, and a drill-down into a region whose rows open nothing further.
 */
package in.lansavik.android.base.lead;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import in.lansavik.android.base.AppHarness;
import in.lansavik.android.base.FormHarness;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.activity.MainActivity;
import in.lansavik.android.base.fragment.BaseListFragment;
import in.lansavik.backend.BackendServer;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Application app;
    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.startBackend(app);
        Intent intent = AppHarness.login(server, "asha@lansavik.example", "asha123");
        main = Robolectric.buildActivity(MainActivity.class, intent.putExtra("selected_menu", "dashboard")).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The segments of the first bar chart in the container: each one's weight and text. */
    private static String segments(View container) {
        ViewGroup chart = (ViewGroup) ((ViewGroup) container).getChildAt(0);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < chart.getChildCount(); i++) {
            TextView segment = (TextView) chart.getChildAt(i);
            float weight = ((LinearLayout.LayoutParams) segment.getLayoutParams()).weight;
            out.append(weight < 0.1 ? "-" : Integer.toString((int) weight)).append(segment.getText()).append(' ');
        }
        return out.toString().trim();
    }

    /**
     * Asserts there is exactly one header view. Position 0 of the ListView's own adapter is that
     * header, not a data row.
     */
    private static View header(BaseListFragment list) {
        ListView listView = list.getListView();
        assertEquals(1, listView.getHeaderViewsCount());
        return listView.getAdapter().getView(0, null, listView);
    }

    @Test
    public void barsPerRegionAndPeriod() {
        // One row per region.
        BaseListFragment list = AppHarness.waitForList(main, 2);
        assertEquals("Dashboard", main.getTitle().toString());
        View header = header(list);
        assertEquals(View.VISIBLE, header.findViewById(IdResources.legend).getVisibility());
        assertEquals("22 22 - - -", segments(header.findViewById(IdResources.overall_charts)));
        View south = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("South", ((TextView) south.findViewById(IdResources.name)).getText().toString());
        assertEquals("11 22 - - -", segments(south.findViewById(IdResources.charts)));
        View west = list.getListAdapter().getView(1, null, list.getListView());
        assertEquals("11 - - - -", segments(west.findViewById(IdResources.charts)));

        // Moving the period start to two days ago must cause exactly one new /dashboard/leads
        // request, and only one region is left with data.
        int requests = server.requests("/dashboard/leads");
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -2);
        ViewGroup period = (ViewGroup) list.getView().findViewById(IdResources.pre_filters);
        FormHarness.pickDate(period.getChildAt(0), from);
        list = AppHarness.waitForList(main, 1);
        assertEquals(requests + 1, server.requests("/dashboard/leads"));
        assertEquals("11 - - - -", segments(header(list).findViewById(IdResources.overall_charts)));
    }

    @Test
    public void drillDownOpensTheRegionForTheSamePeriod() {
        BaseListFragment list = AppHarness.waitForList(main, 2);
        // Position 1 of the ListView is the first data row, because the header takes position 0,
        // so this opens the south region.
        list.onListItemClick(list.getListView(), null, 1, 1);
        Intent drill = shadowOf(main).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), drill.getComponent().getClassName());
        assertEquals("south", drill.getStringExtra("code"));
        assertEquals("region", drill.getStringExtra("drilldown_param"));
        // The drill-down carries the current period's start, which defaults to 28 days back; only
        // the day of year is compared, so the time of day does not matter.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(drill.getLongExtra("start", 0));
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, -28);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));

        DashboardActivity region = Robolectric.buildActivity(DashboardActivity.class, drill).setup().get();
        BaseListFragment regionList = AppHarness.waitForList(region, 1);
        View header = header(regionList);
        assertEquals("South", ((TextView) header.findViewById(IdResources.overall_name)).getText().toString());
        assertEquals("11 22 - - -", segments(header.findViewById(IdResources.overall_charts)));
        View user = regionList.getListAdapter().getView(0, null, regionList.getListView());
        assertEquals("Asha Rao", ((TextView) user.findViewById(IdResources.name)).getText().toString());

        // In a region, tapping a user row starts no activity; drill-down stops at the region
        // level.
        regionList.onListItemClick(regionList.getListView(), null, 1, 1);
        assertFalse(shadowOf(region).getNextStartedActivity() != null);
    }
}
