/*
 * Holds one update on a lead: a date kept as text, a name, and the entered input field values. The
 * type field is stored but has no getter.
 */
package in.lansavik.android.base.model;

import in.lansavik.android.base.util.InputFieldValue;

import java.util.List;

public class LeadUpdate {
    private String date;
    private String name;
    private String type;
    private List<InputFieldValue> inputs;

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public List<InputFieldValue> getInputs() {
        return inputs;
    }
}
