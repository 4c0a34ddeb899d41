/*
 * One segment of a bar, with a numeric value, a colour string and label text.
 */
package in.lansavik.android.base.model;

public class BarItem {
    private float value;
    private String color;
    private String text;

    public float getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    public String getText() {
        return text;
    }
}
