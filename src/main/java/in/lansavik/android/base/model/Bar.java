/*
 * One bar made of a list of items, as held by dashboard items.
 */
package in.lansavik.android.base.model;

import java.util.List;

public class Bar {
    private List<BarItem> barItems;

    public List<BarItem> getBarItems() {
        return barItems;
    }
}
