/*
 * One menu entry: a code, a display name, a start state, a preference name and a map of strings
 * keyed by name.
 */
package in.lansavik.android.base.model;

import java.util.Map;

public class MenuSectionItem {
    private String code;
    private String name;
    private String startState;
    private String prefName;
    private Map<String, String> strings;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getStartState() {
        return startState;
    }

    public String getPrefName() {
        return prefName;
    }

    public Map<String, String> getStrings() {
        return strings;
    }

    /**
     * Returns the name, so the item shows as its name wherever toString is used for display, and
     * returns null when no name is set.
     */
    @Override
    public String toString() {
        return getName();
    }
}
