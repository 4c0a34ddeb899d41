/*
 * Holds one filled-in form field as four strings (type, code, display name and value). The
 * constructor sets all four once, and there are no setters, so the object is only read afterwards
 * through its getters.
 */
package in.lansavik.android.base.util;

/**
 * One filled-in field: the field's type and code, the name it is shown under and its value.
 */
public class InputFieldValue {
    private String type;
    private String code;
    private String name;
    private String value;

    public InputFieldValue(String type, String code, String name, String value) {
        this.type = type;
        this.code = code;
        this.name = name;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
