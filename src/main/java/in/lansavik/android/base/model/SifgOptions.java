/*
 * Holds a selection field and, in inputs, lists of further input field types, each keyed by a
 * string.
 */
package in.lansavik.android.base.model;

import in.lansavik.android.base.util.InputFieldType;

import java.util.List;
import java.util.Map;

public class SifgOptions {
    private InputFieldType selection;
    private Map<String, List<InputFieldType>> inputs;

    public InputFieldType getSelection() {
        return selection;
    }

    public Map<String, List<InputFieldType>> getInputs() {
        return inputs;
    }
}
