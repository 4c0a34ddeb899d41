/*
 * Formats prices from a static config that reset() installs. reset must run before any formatting
 * call, because every formatter stays null until then. When the config's quantity is "KMB", large
 * values are shortened with K/M/B suffixes; any other quantity uses K/L/C. Abbreviated and full
 * values both use two fraction digits.
 */
package in.lansavik.android.base.util;

import in.lansavik.android.base.model.I18nConfig;

import java.text.NumberFormat;

public class I18nUtil {

	private static final String KMB = "KMB";
	private static final int BILLION = 1000000000;
	private static final int MILLION = 1000000;
	private static final int THOUSAND = 1000;
    private static final int HUNDRED = 100;
	private static final int CRORE = 10000000;
	private static final int LAKH = 100000;

	private static I18nConfig mConfig;
	private static NumberFormat mNumberFormat;
	private static NumberFormat mCurrencyFormat;
	private static String mZeroNumber;

	private I18nUtil() {
	}
	
	public static void reset(I18nConfig config) {
		mConfig = config;
		mNumberFormat = mConfig.getNumberFormat();
		mNumberFormat.setMinimumFractionDigits(2);
		mNumberFormat.setMaximumFractionDigits(2);

        // The number formatter's own text for zero. priceToString searches for it to find where
        // the digits sit inside the currency pattern.
        mZeroNumber = mNumberFormat.format(0.0);
        mCurrencyFormat = mConfig.getCurrencyFormat();
        mCurrencyFormat.setMinimumFractionDigits(2);
        mCurrencyFormat.setMaximumFractionDigits(2);
	}

    /**
     * The thousand branch uses ">", so exactly 1000 is printed unscaled. 2500000 is divided by
     * MILLION to 2.5, formatted with two fraction digits, and followed by 'M'.
     */
    private static String toKMB(float price) {
        if (price >= BILLION) {
            return mNumberFormat.format(price / BILLION) + 'B';
        } else if (price >= MILLION) {
            return mNumberFormat.format(price / MILLION) + 'M';
        } else if (price > THOUSAND) {
            return mNumberFormat.format(price / THOUSAND) + 'K';
        } else {
            // Less than thousand
            return mNumberFormat.format(price);
        }
    }

    /**
     * 250000 is below CRORE but at least LAKH, so it is divided to 2.5, formatted with two
     * fraction digits, and followed by 'L'.
     */
    private static String toKLC(float price) {
        if (price >= CRORE) {
            return mNumberFormat.format(price / CRORE) + 'C';
        } else if (price >= LAKH) {
            return mNumberFormat.format(price / LAKH) + 'L';
        } else if (price > THOUSAND) {
            return mNumberFormat.format(price / THOUSAND) + 'K';
        } else {
            // Less than Thousand
            return mNumberFormat.format(price);
        }
    }

    public static String priceToString(float price, boolean fullText) {
		String priceStr;

        // With fullText set, the result is the bare abbreviated number with no currency symbol.
        if(fullText) {
            if (KMB.equals(mConfig.getQuantity())) {
                priceStr = toKMB(price);
            } else {
                priceStr = toKLC(price);
            }
        } else {
            String numberStr;
            if (KMB.equals(mConfig.getQuantity())) {
                numberStr = toKMB(price);
            } else {
                numberStr = toKLC(price);
            }
            // Formatting zero as currency gives the locale's symbol placement. Swapping the zero
            // number text for the abbreviated digits keeps that placement. If the currency text
            // lacks that exact zero string, the formatted zero comes back unchanged.
            priceStr = mCurrencyFormat.format(0L);
            priceStr = priceStr.replace(mZeroNumber, numberStr);
            priceStr = priceStr.replace("Rs.", "₹");
        }
        return priceStr;
	}

	/**
	 * Uses the full value with the currency format's own grouping and two fraction digits,
	 * applying the same "Rs." to rupee-sign swap.
	 */
	public static String priceToCommaString(float price) {
		String priceStr = mCurrencyFormat.format(price);
		priceStr = priceStr.replace("Rs.", "₹");
		return priceStr;
	}
}
