/*
 * Named group of menu entries. The name can be replaced through setName, while the list of items
 * has only a getter.
 */
package in.lansavik.android.base.model;

import java.util.List;

public class Section {
    private String name;
    private List<MenuSectionItem> sectionItems;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MenuSectionItem> getSectionItems() {
        return sectionItems;
    }
}
