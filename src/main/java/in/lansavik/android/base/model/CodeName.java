/*
 * Pairs a code with a display name; toString returns the name, so adapters that render items by
 * toString show it.
 */
package in.lansavik.android.base.model;

/**
 * A code with its display name; lists and spinners show the name.
 */
public class CodeName {
    private String code;
    private String name;
    /**
     * No constructor or setter sets region, so the constructor leaves it null.
     */
    private String region;

    public CodeName(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    @Override
    public String toString() {
        return name;
    }
}
