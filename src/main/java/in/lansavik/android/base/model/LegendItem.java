/*
 * Pairs a color, kept as a string, with the text it labels.
 */
package in.lansavik.android.base.model;

public class LegendItem {
    private String color;
    private String text;

    public String getColor() {
        return color;
    }

    public String getText() {
        return text;
    }
}
