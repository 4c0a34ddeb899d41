/*
 * Builds a vertical column of input fields from a list of field types, fills them from code/value
 * pairs, and reads them back as a list of values. The constructor sets up the shared layout and
 * hands off to reset, which rebuilds the layout and the code-keyed map together so they stay in
 * step. Lookup, validation, saving state and value collection all walk that map. A field that is
 * itself a SuperInputFieldGroup is searched during lookup and flattened during collection.
 */
package in.lansavik.android.base.util;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import in.lansavik.android.JsonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of a form as the server configures them, one per InputFieldType, shown one below the
 * other in the order of the types. Its JSON value is the list of InputFieldValue the server reads.
 */
public class InputFieldsGroup implements InputFields.InputField {

    /**
     * Lets a form build some fields itself.
     */
    public interface CustomInputFields {
        /**
         * The field for inputFieldType, or null to have the group build it.
         */
        InputFields.InputField getInputField(InputFieldType inputFieldType, Bundle savedInstanceState, String value);
    }

    private Context mContext;
    private LinearLayout mLinearLayout;
    private CustomInputFields mCustomInputFields;
    private InputFields.InputField.EditMode mMode;
    private List<InputFieldType> mTypes;
    /**
     * Keyed by code, in the order of the types.
     */
    private Map<String, InputFields.InputField> mInputFields;

    /**
     * values fill the fields whose codes they carry and may be null; types may be null for no
     * fields.
     */
    public InputFieldsGroup(Context context, Bundle savedInstanceState, List<InputFieldValue> values,
                            List<InputFieldType> types, CustomInputFields customInputFields,
                            InputFields.InputField.EditMode mode) {
        mContext = context;
        mCustomInputFields = customInputFields;
        mMode = mode;
        mLinearLayout = new LinearLayout(mContext);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        // reset clears the layout before adding views, so the same path serves both the first
        // build and later rebuilds.
        reset(types, savedInstanceState, values);
    }

    /**
     * Replaces all fields by those of types, filled from values.
     */
    public void reset(List<InputFieldType> types, Bundle savedInstanceState, List<InputFieldValue> values) {
        mLinearLayout.removeAllViews();
        // A null list becomes empty, so the loops here and in getInputFieldValues never see null.
        mTypes = types != null ? types : new ArrayList<InputFieldType>();
        // A fresh map on each reset drops the fields of earlier types, and insertion order lets
        // validateInput and onSaveInstanceState visit fields in type order.
        mInputFields = new LinkedHashMap<>();

        Map<String, String> valueMap = new HashMap<>();
        if (values != null) {
            for (InputFieldValue value : values) {
                // If two values share a code, the later one wins; a type whose code has no value
                // gets null.
                valueMap.put(value.getCode(), value.getValue());
            }
        }
        for (InputFieldType type : mTypes) {
            InputFields.InputField inputField = type.toInputField(mContext, savedInstanceState,
                    valueMap.get(type.getCode()), mCustomInputFields, mMode);
            // If two types share a code, the later field replaces the earlier in the map, yet both
            // views are added to the layout.
            mInputFields.put(type.getCode(), inputField);
            mLinearLayout.addView(inputField.getView());
        }
    }

    /**
     * The field with the given code, also inside a SuperInputFieldGroup of this group; null if
     * there is none.
     */
    public InputFields.InputField getInputField(String code) {
        InputFields.InputField inputField = mInputFields.get(code);
        if (inputField == null) {
            // Only fields directly in this group are checked for nested groups, in type order, and
            // the first match wins.
            for (InputFields.InputField field : mInputFields.values()) {
                if (field instanceof SuperInputFieldGroup) {
                    inputField = ((SuperInputFieldGroup) field).getInputField(code);
                    if (inputField != null) {
                        break;
                    }
                }
            }
        }
        return inputField;
    }

    /**
     * One entry for every field that has a value (a non-null JSON value); a SuperInputFieldGroup
     * gives its own entries. The value is what the field shows, but the name for a spinner and
     * the JSON for a location, a photo, a multi-select and a meeting, as the fields read it back.
     */
    public List<InputFieldValue> getInputFieldValues() {
        List<InputFieldValue> inputFieldValues = new ArrayList<InputFieldValue>();
        for (InputFieldType type : mTypes) {
            InputFields.InputField field = mInputFields.get(type.getCode());
            // A field with no JSON value is left out entirely, so a meeting without both date and
            // time adds no entry.
            if (field.getJsonValue() == null) {
                continue;
            }
            String value;
            if (field instanceof SuperInputFieldGroup) {
                inputFieldValues.addAll(((SuperInputFieldGroup) field).getInputFieldValues());
                continue;
            } else if (field instanceof InputFields.CodeNameSpinnerInputField) {
                value = ((InputFields.CodeNameSpinnerInputField) field).getName();
            } else if (field instanceof InputFields.LocationInputField || field instanceof InputFields.PhotoInputField
                    || field instanceof InputFields.MultiSelectAutoCompleteInputField || field instanceof MeetingInputField) {
                value = field.getJsonValue();
            } else {
                value = field.getValue();
            }
            // Each entry takes its type, code and hint from the field's type, not from the field.
            inputFieldValues.add(new InputFieldValue(type.getType(), type.getCode(), type.getHint(), value));
        }
        return inputFieldValues;
    }

    @Override
    public View getView() {
        return mLinearLayout;
    }

    /**
     * Every field is validated, so each shows its own error.
     */
    @Override
    public boolean validateInput() {
        boolean valid = true;
        for (InputFields.InputField field : mInputFields.values()) {
            // The call comes before && so that every field is still validated after one fails;
            // written the other way round, short-circuiting would skip the rest.
            valid = field.validateInput() && valid;
        }
        return valid;
    }

    @Override
    public String getValue() {
        // The text comes from the list's toString, so its form depends on
        // InputFieldValue.toString.
        return getInputFieldValues().toString();
    }

    @Override
    public String getJsonValue() {
        return JsonMapper.getInstance().toJson(getInputFieldValues());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // All fields write into the same Bundle, so keeping their keys apart is left to each
        // field.
        for (InputFields.InputField field : mInputFields.values()) {
            field.onSaveInstanceState(outState);
        }
    }
}
