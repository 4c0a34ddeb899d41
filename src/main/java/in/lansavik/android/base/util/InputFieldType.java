/*
 * Holds one form field's configuration and turns it into a widget through toInputField. A caller's
 * custom builder gets the first chance; otherwise the type string picks an InputFields kind, given
 * the field code, hint, required flag, saved state and, for most kinds, the current value. Any
 * other type falls through to a text field whose input type comes from getTextInputType.
 */
package in.lansavik.android.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.model.PhotoDetails;
import in.lansavik.android.base.model.SifgOptions;
import in.lansavik.android.base.model.VymoLocation;
import in.lansavik.android.base.preferences.BasePreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Describes one input field of a form as the server configures it: its type (text, number, date,
 * meeting, ...), the code its value is sent under, whether it is required and the hint shown.
 */
public class InputFieldType {
    private String type;
    private String code;
    private boolean required;
    private String hint;
    /**
     * The android.text.InputType of a text field; 0 lets the type choose one.
     */
    private int inputType;
    /**
     * 0 means no limit.
     */
    private int minChars;
    private int maxChars;
    private int lines;
    /**
     * Pattern and the message shown for it; only text fields receive them.
     */
    private String regex;
    private String regexHint;
    /**
     * Choices for the spinner and auto-complete kinds; null is treated by both as no choices.
     */
    private CodeName[] codeNameSpinnerOptions;
    /**
     * Offsets from now in milliseconds, 0 for no bound.
     */
    private long minDate;
    private long maxDate;
    /**
     * Exposed through isShowAllMeetings; toInputField does not use it.
     */
    private boolean showAllMeetings;
    /**
     * Settings for the "sifg" kind, passed to SuperInputFieldGroup along with the same custom
     * builders.
     */
    private SifgOptions sifgOptions;

    /**
     * Other settings keep their defaults: no limits, no choices, inputType 0.
     */
    public InputFieldType(String type, String code, boolean required, String hint) {
        this.type = type;
        this.code = code;
        this.required = required;
        this.hint = hint;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public boolean isRequired() {
        return required;
    }

    public String getHint() {
        return hint;
    }

    public CodeName[] getCodeNameSpinnerOptions() {
        return codeNameSpinnerOptions;
    }

    public long getMinDate() {
        return minDate;
    }

    public long getMaxDate() {
        return maxDate;
    }

    public boolean isShowAllMeetings() {
        return showAllMeetings;
    }

    /**
     * Builds the field kind that type names; a field the customInputFields give for this type is
     * used instead. value is the field's current value as InputFieldsGroup sends it, or null. Types
     * without a kind of their own ("text", "number", "phone", ...) get a text field.
     * Every kind but text needs an Activity as context.
     */
    public InputFields.InputField toInputField(Context context, Bundle savedInstanceState, String value,
                                               InputFieldsGroup.CustomInputFields customInputFields,
                                               InputFields.InputField.EditMode mode) {
        if (customInputFields != null) {
            // A null from the custom builder falls through to the built-in kinds.
            InputFields.InputField inputField = customInputFields.getInputField(this, savedInstanceState, value);
            if (inputField != null) {
                return inputField;
            }
        }
        if ("date".equals(type)) {
            // READ mode reaches the date field as a boolean; every other mode passes false.
            return new InputFields.DateInputField((Activity) context, code, hint, required, minDate, maxDate,
                    mode == InputFields.InputField.EditMode.READ, savedInstanceState, value);
        } else if ("time".equals(type)) {
            // The time field receives neither value nor bounds, only saved state.
            return new InputFields.TimeInputField((Activity) context, code, hint, required, savedInstanceState);
        } else if ("code_name_spinner".equals(type)) {
            // The hint heads the options as a placeholder, so nothing is chosen until the user does.
            ArrayList<CodeName> options = new ArrayList<>();
            options.add(new CodeName("", hint));
            if (codeNameSpinnerOptions != null) {
                options.addAll(Arrays.asList(codeNameSpinnerOptions));
            }
            // Example: hint "Pick" and options A and B give three entries, the first with code "".
            return new InputFields.CodeNameSpinnerInputField(context, savedInstanceState, value, code,
                    options.toArray(new CodeName[options.size()]), required);
        } else if ("multi_select_auto_complete".equals(type) || "single_select_auto_complete".equals(type)) {
            // Both auto-complete types share one field; the last boolean but one is true for
            // single select, and the hint fills both label slots.
            return new InputFields.MultiSelectAutoCompleteInputField((Activity) context, savedInstanceState, value, code,
                    hint, hint, codeNameSpinnerOptions == null ? new ArrayList<CodeName>() : Arrays.asList(codeNameSpinnerOptions),
                    "single_select_auto_complete".equals(type), required);
        } else if ("location".equals(type)) {
            // The value holds a location as JSON and is mapped back into the location class.
            return new InputFields.LocationInputField((Activity) context, savedInstanceState, code, hint, required, mode,
                    JsonMapper.getInstance().fromJson(value, VymoLocation.class));
        } else if ("photo".equals(type)) {
            // The profile's "disable photo view" switch keeps photos from loading.
            return new InputFields.PhotoInputField((Activity) context, savedInstanceState, code, hint,
                    context.getString(StringIds.photo_disabled), required, mode,
                    JsonMapper.getInstance().fromJson(value, PhotoDetails.class), !BasePreferences.getEnabled());
        } else if ("customers".equals(type)) {
            // The prefetch refreshes the stored customers for the next time the field is built.
            context.startService(new Intent(context, HdfcCustomerPrefetchService.class));
            // The closing boolean is true when the field already has a value.
            return new HdfcCustomersInputField((Activity) context, savedInstanceState, hint, hint, code, null,
                    "customers", value != null);
        } else if ("sifg".equals(type)) {
            // A nested group: the value is not passed, and sifgOptions describe what it builds.
            return new SuperInputFieldGroup(context, savedInstanceState, sifgOptions, customInputFields, mode);
        }
        // Every other type, unknown ones included, becomes a text field.
        return new InputFields.TextInputField(context, savedInstanceState, value, code, hint, getTextInputType(),
                minChars, maxChars, lines, required, regex, regexHint);
    }

    /**
     * The configured input type, or else the one that suits the type.
     */
    private int getTextInputType() {
        // Example: type "number" with inputType 0 gives TYPE_CLASS_NUMBER, but a configured
        // nonzero inputType wins over it.
        if (inputType != 0) {
            return inputType;
        } else if ("number".equals(type)) {
            return InputType.TYPE_CLASS_NUMBER;
        } else if ("phone".equals(type)) {
            return InputType.TYPE_CLASS_PHONE;
        }
        return InputType.TYPE_CLASS_TEXT;
    }
}
