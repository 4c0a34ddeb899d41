/*
 * Filters a FilterableListAdapter's full item list by a text constraint, asking the adapter's
 * matches method about each item, then hands the surviving list back through setFilteredItems for
 * display.
 */
package in.lansavik.android.base.adapter;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class AdapterFilter<T> extends Filter {
    FilterableListAdapter<T> adapter;
    private final String logTag = getClass().getSimpleName();

    public AdapterFilter(FilterableListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // A null or empty constraint returns the adapter's own full list object rather than a
        // copy, so the shown list and getItems then alias the same List.
        if (constraint == null || constraint.length() == 0) {
            results.values = adapter.getItems();
            results.count = adapter.getItems().size();
            return results;
        }
        List<T> matches = new ArrayList<>();
        for (T item : adapter.getItems()) {
            if (adapter.matches(constraint, item)) {
                matches.add(item);
            }
        }
        results.values = matches;
        results.count = matches.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.setFilteredItems((List<T>) results.values);
    }
}
