/*
 * Shows Filter models as drop-down rows, indenting each row by its indent level and bolding the
 * shallow levels, and keeps a label string that callers can read back.
 */
package in.lansavik.android.base.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.lansavik.android.base.DimenResources;
import in.lansavik.android.base.model.Filter;

import java.util.List;

public class FilterArrayAdapter extends ArrayAdapter<Filter> {

    /**
     * Only stored and returned by getLabel; nothing in this adapter draws it.
     */
    String label;

    public FilterArrayAdapter(Context context, int resource, String label, List<Filter> objects) {
        super(context, resource, objects);
        this.label = label;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        int indent = getItem(position).getIndent();
        TextView textView = (TextView) super.getDropDownView(position, view, parent);
        // Left padding is small_padding times indent: with small_padding at 8 px, indent 3 gives
        // 24 px and indent 0 gives none, while the other three sides keep the row's existing
        // padding.
        textView.setPadding(getContext().getResources().getDimensionPixelSize(DimenResources.small_padding)*indent,
                textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
        // Indents 0, 1 and 2 render bold and deeper levels normal; the typeface is set in both
        // branches because a recycled row may still carry the other style.
        if (indent <= 2) {
            textView.setTypeface(null, Typeface.BOLD);
        } else {
            textView.setTypeface(null, Typeface.NORMAL);
        }
        return textView;
    }

    public String getLabel() {
        return label;
    }
}
