/*
 * Formats numbers and money using the locale built from the language and country codes, and also
 * holds currency and quantity strings.
 */
package in.lansavik.android.base.model;

import java.text.NumberFormat;
import java.util.Locale;

public class I18nConfig {
    private String language;
    private String country;
    private String currency;
    private String quantity;

    public I18nConfig(String language, String country, String currency, String quantity) {
        this.language = language;
        this.country = country;
        this.currency = currency;
        this.quantity = quantity;
    }

    public static I18nConfig defaultConfig() {
        // Default config, with language en and country IN, plus fixed currency and quantity
        // strings.
        return new I18nConfig("en", "IN", "\u20B9", "KLC");
    }

    public String getQuantity() {
        return quantity;
    }

    public NumberFormat getNumberFormat() {
        // Each call builds a new Locale and a new NumberFormat, so callers never share a formatter
        // instance.
        return NumberFormat.getNumberInstance(new Locale(language, country));
    }

    public NumberFormat getCurrencyFormat() {
        return NumberFormat.getCurrencyInstance(new Locale(language, country));
    }
}
