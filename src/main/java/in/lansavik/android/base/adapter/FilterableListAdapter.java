/*
 * Keeps two lists, the full items and the currently shown filteredItems, and renders only the
 * shown one; both start as the same list object. Subclasses supply the row layout, bind each item
 * to a row and override matches. The lazily created AdapterFilter reads getItems, tests each item
 * with matches, and writes the result back through setFilteredItems, which refreshes the attached
 * views.
 */
package in.lansavik.android.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.List;

/**
 * Base adapter class for creating custom adapters that require to implement the Filterable interface.
 *
 * @param <T> The type of list data objects that the adapter is used for.
 */
public abstract class FilterableListAdapter<T> extends BaseAdapter implements Filterable {

    private List<T> items;
    private List<T> filteredItems;
    private Context context;
    private AdapterFilter<T> filter;

    public FilterableListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        filteredItems = items;
    }

    protected Context getContext() {
        return context;
    }

    protected abstract int getLayoutId();

    protected abstract void bindView(View view, T item);

    /**
     * Return true if the given item matches the filter criteria.
     */
    protected boolean matches(CharSequence constraint, T item) {
        return false;
    }

    public List<T> getItems() {
        return items;
    }

    public List<T> getFilteredItems() {
        return filteredItems;
    }

    @Override
    public int getCount() {
        // A null filteredItems reports zero rows, so the list then asks for no positions.
        return filteredItems != null ? filteredItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions within the shown list, so an item's id changes whenever filtering
        // moves it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so bindView must overwrite everything it shows or the
        // previous item's values remain visible.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
        }
        bindView(convertView, filteredItems.get(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created on the first request and reused afterwards, so all filtering on this adapter
        // goes through one AdapterFilter.
        if (filter == null) {
            filter = new AdapterFilter<>(this);
        }
        return filter;
    }

    public void setFilteredItems(List<T> list) {
        this.filteredItems = list;
        // Notifying makes the attached list query getCount and getView again against the new list.
        notifyDataSetChanged();
    }
}
