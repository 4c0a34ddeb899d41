package in.lansavik.android.base.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.DefaultMenuResources;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.adapter.MenuExpandableAdapter;
import in.lansavik.android.base.fragment.ActivityFeedFragment;
import in.lansavik.android.base.fragment.UserProfileFragment;
import in.lansavik.android.base.hotspots.HotspotListFragment;
import in.lansavik.android.base.lead.CalendarFragment;
import in.lansavik.android.base.lead.DashboardFragment;
import in.lansavik.android.base.lead.LeadsFragment;
import in.lansavik.android.base.model.Menu;
import in.lansavik.android.base.model.MenuSectionItem;
import in.lansavik.android.base.model.Section;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.pushnotification.NotificationsListFragment;
import in.lansavik.android.base.user_activity.UserActivitiesFragment;
import in.lansavik.android.base.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: a drawer with the menu sections the login stored (the bundled default menu
 * when none is stored); a picked item's screen shows in content_frame under the item's name.
 */
public class MainActivity extends Activity {
    private static final Map<String, Class<? extends Fragment>> SCREENS = new HashMap<>();

    static {
        SCREENS.put("leads", LeadsFragment.class);
        SCREENS.put("calendar", CalendarFragment.class);
        SCREENS.put("activity_feed", ActivityFeedFragment.class);
        SCREENS.put("hotspots", HotspotListFragment.class);
        SCREENS.put("user_activities", UserActivitiesFragment.class);
        SCREENS.put("dashboard", DashboardFragment.class);
        SCREENS.put("profile", UserProfileFragment.class);
        SCREENS.put("notifications", NotificationsListFragment.class);
    }

    private DrawerLayout drawerLayout;
    private MenuExpandableAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activity_main);
        Menu menu = BasePreferences.getMenu(this);
        if (menu == null || menu.getSections() == null || menu.getSections().isEmpty()) {
            menu = JsonMapper.getInstance().fromJson(Util.readRawFile(this, DefaultMenuResources.default_menu), Menu.class);
        }
        drawerLayout = (DrawerLayout) findViewById(IdResources.drawer_layout);
        ExpandableListView drawerList = (ExpandableListView) findViewById(IdResources.left_drawer);
        adapter = new MenuExpandableAdapter(this, menu.getSections());
        drawerList.setAdapter(adapter);
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                showItem(adapter.getMenuItem(groupPosition, childPosition));
                drawerLayout.closeDrawers();
                return true;
            }
        });
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            showItem(findItem(menu.getSections(), getIntent().getStringExtra("selected_menu")));
        }
    }

    /**
     * The item with the given code, else the first item.
     */
    private static MenuSectionItem findItem(List<Section> sections, String code) {
        for (Section section : sections) {
            for (MenuSectionItem item : section.getSectionItems()) {
                if (item.getCode().equals(code)) {
                    return item;
                }
            }
        }
        return sections.get(0).getSectionItems().get(0);
    }

    private void showItem(MenuSectionItem item) {
        Class<? extends Fragment> screen = SCREENS.get(item.getCode());
        if (screen == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("start_state", item.getStartState());
        args.putString("pref_name", item.getPrefName());
        if (item.getStrings() != null) {
            args.putString("strings", JsonMapper.getInstance().toJson(item.getStrings()));
        }
        setTitle(item.getName());
        getFragmentManager().beginTransaction()
                .replace(IdResources.content_frame, Fragment.instantiate(this, screen.getName(), args))
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            View drawer = findViewById(IdResources.left_drawer);
            if (drawerLayout.isDrawerOpen(drawer)) {
                drawerLayout.closeDrawer(drawer);
            } else {
                drawerLayout.openDrawer(drawer);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
