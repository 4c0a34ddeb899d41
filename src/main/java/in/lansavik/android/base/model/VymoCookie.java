/*
 * Cookie value together with its domain and the base URL it belongs to. The constructor sets all
 * three, and afterwards they are only read.
 */
package in.lansavik.android.base.model;

public class VymoCookie {
    private String domain;
    private String baseUrl;
    private String value;

    public VymoCookie(String domain, String baseUrl, String value) {
        this.domain = domain;
        this.baseUrl = baseUrl;
        this.value = value;
    }

    public String getDomain() {
        return domain;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getValue() {
        return value;
    }
}
