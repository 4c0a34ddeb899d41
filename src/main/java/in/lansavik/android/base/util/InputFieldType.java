package in.lansavik.android.base.util;

/**
 * Describes one input field of a form as the server configures it: its type (text, number, date,
 * meeting, ...), the code its value is sent under, whether it is required and the hint shown.
 */
public class InputFieldType {
    private String type;
    private String code;
    private boolean required;
    private String hint;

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
}
