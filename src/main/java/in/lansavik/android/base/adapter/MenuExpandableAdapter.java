/*
 * Feeds a list of Section objects to an ExpandableListView, one group per section and one child
 * per entry in that section's getSectionItems. Group rows inflate menu_header and show the section
 * name; child rows inflate menu_item and show the item name, each reusing a recycled view when one
 * is passed in. Drawing a group header also expands that group, so sections are shown open. The
 * sections list is held by reference, and counts are read from it on every call.
 */
package in.lansavik.android.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.model.MenuSectionItem;
import in.lansavik.android.base.model.Section;

import java.util.List;

/**
 * Adapter for displaying menu sections and their items in an expandable list view.
 */
public class MenuExpandableAdapter extends BaseExpandableListAdapter {

    private List<Section> sections;
    private Context context;

    public MenuExpandableAdapter(Context context, List<Section> sections) {
        this.context = context;
        this.sections = sections;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getMenuItem(groupPosition, childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getSection(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts are read from the section each time, and an out-of-range groupPosition throws
        // from the list's get.
        return sections.get(groupPosition).getSectionItems().size();
    }

    public Section getSection(int groupPosition) {
        return sections.get(groupPosition);
    }

    public MenuSectionItem getMenuItem(int groupPosition, int childPosition) {
        // Every item in a section must be a MenuSectionItem, or this throws
        // ClassCastException.
        return sections.get(groupPosition).getSectionItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in each group, so a child id identifies a row only together with
        // its group id.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing false for attachToRoot uses the parent only for layout params; the list
            // itself adds the returned view.
            convertView = inflater.inflate(LayoutResources.menu_header, parent, false);
        }
        // The header layout must contain a TextView with id group_name, or the cast or the setText
        // call fails.
        TextView groupName = (TextView) convertView.findViewById(IdResources.group_name);
        Section section = getSection(groupPosition);
        groupName.setText(section.getName());
        ((ExpandableListView) parent).expandGroup(groupPosition);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(LayoutResources.menu_item, parent, false);
        }
        TextView item = (TextView) convertView.findViewById(IdResources.item_name);
        MenuSectionItem menuSectionItem = getMenuItem(groupPosition, childPosition);
        item.setText(menuSectionItem.getName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected and so receives click events.
        return true;
    }
}
