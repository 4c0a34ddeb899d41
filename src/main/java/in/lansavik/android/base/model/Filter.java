/*
 * One selectable filter with a code, a display name and an indent level.
 */
package in.lansavik.android.base.model;

public class Filter {
    private String code;
    private String name;
    private int indent;

    public String getCode() {
        return code;
    }

    public int getIndent() {
        return indent;
    }

    /**
     * Returns the name, so anything that shows the object through toString displays it; a missing
     * name gives null.
     */
    @Override
    public String toString() {
        return name;
    }
}
