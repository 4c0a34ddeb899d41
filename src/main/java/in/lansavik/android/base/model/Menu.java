/*
 * Menu made of a list of named sections.
 */
package in.lansavik.android.base.model;

import java.util.List;

public class Menu {
    private List<Section> sections;

    public List<Section> getSections() {
        return sections;
    }
}
