package in.lansavik.android.base.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;

import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.adapter.MenuExpandableAdapter;
import in.lansavik.android.base.model.Menu;
import in.lansavik.android.base.model.Section;
import in.lansavik.android.base.preferences.BasePreferences;

import java.util.ArrayList;

/**
 * The main screen: a drawer with the menu sections the login stored.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activity_main);
        Menu menu = BasePreferences.getMenu(this);
        ExpandableListView drawerList = (ExpandableListView) findViewById(IdResources.left_drawer);
        drawerList.setAdapter(new MenuExpandableAdapter(this,
                menu != null && menu.getSections() != null ? menu.getSections() : new ArrayList<Section>()));
        View drawer = findViewById(IdResources.left_drawer);
        ((DrawerLayout) findViewById(IdResources.drawer_layout)).openDrawer(drawer);
    }
}
