package in.lansavik.android.base.util;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.DrawableResources;
import in.lansavik.android.base.StringIds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputFields$TextInputField implements InputFields$InputField {

	private String mCode;
	private EditText mEditText;
	private boolean mRequired;
	private Context mContext;
	private int mMinChars;
	private int mMaxChars;
	private String mRegexPattern;
    private String mRegexHint;
    private int mType;

	/**
	 * Resolves hintId to a string and delegates to the String-hint constructor.
	 */
	public InputFields$TextInputField(Context context, Bundle savedInstanceState, String defaultValue, String code, int hintId, int type,
									  int minChars, int maxChars, int minLines, boolean required, String regexPattern, String regexHint) {
		this(context, savedInstanceState, defaultValue, code,
                        context.getString(hintId), type, minChars, maxChars, minLines, required, regexPattern, regexHint);
	}

	public InputFields$TextInputField(Context context, Bundle savedInstanceState, String defaultValue, String code, String hint, int type,
									  int minChars, int maxChars, int minLines, boolean required, String regexPattern, String regexHint) {
		// Initialize fields
		mContext = context;
        mEditText = new EditText(mContext);
		mCode = code;

		// Initialize the input field
		mEditText.setHint(hint);

		mEditText.setInputType(type);
        mType = type;
        mRequired = required;
		mMinChars = minChars;
		mMaxChars = maxChars;
		mEditText.setMinLines(minLines);
		// A minLines of 0 or 1 gives a single-line field. Larger values allow multiple lines and
		// get the boxed background below.
		mEditText.setSingleLine(minLines <= 1);
		mEditText.setGravity(Gravity.TOP);
        mRegexPattern = regexPattern;
        mRegexHint = regexHint;
		// Input type 726 requires five letters, four digits and one letter
		if (mType == 726) {
			mRegexPattern = "[a-zA-Z]{5}[0-9]{4}[a-zA-Z]{1}";
		}

        if (minLines > 1) {
            mEditText.setBackgroundResource(DrawableResources.textview_background);
        }

        addInputFilter();
		setText(savedInstanceState, defaultValue);
	}

	/**
	 * A maxChars of 0 or less means no length limit. The filter array replaces any filters already
	 * on the EditText.
	 */
	private void addInputFilter() {
        // Add the length filter if we have a length requirement
        if (mMaxChars > 0) {
			((EditText) getView()).setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxChars)});
		}
	}

	/**
	 * Saved state takes priority over defaultValue. The key is the bare mCode, so codes must be
	 * unique across the fields sharing a Bundle.
	 */
	private void setText(Bundle savedInstanceState, String defaultValue) {
		if (savedInstanceState != null && savedInstanceState.containsKey(mCode)) {
			mEditText.setText(savedInstanceState.getString(mCode));
		} else if (defaultValue != null) {
            mEditText.setText(defaultValue);
        }
	}

	@Override
	public View getView() {
		return mEditText;
	}

	@Override
	public String getValue() {
		String text = mEditText.getText().toString();
		return text;
	}

	@Override
	public String getJsonValue() {
		// If it isn't required, and hasn't been set, then its not been set
		String value = getValue();
		// A required field that is empty still returns the JSON form of the empty string.
		return !mRequired && value.length() <= 0 ? null : JsonMapper.getInstance().toJson(value);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the edit text value
		outState.putString(mCode, getValue());
	}

	/**
	 * Empty input skips the length, email and pattern checks and fails only when the field is
	 * required. The checks run in order and the first failure sets the error. The pattern must
	 * match the whole text, so for example "ABCDE1234F" passes the five-letters, four-digits,
	 * one-letter rule.
	 */
	@Override
	public boolean validateInput() {
		boolean valid = false;

		int inputLength = getValue().length();
		if (inputLength > 0 && mMinChars >= 0) {
			// Enforce the minimum length
			if (inputLength < mMinChars) {
				String error = mContext.getString(StringIds.error_less_digit, mMinChars);
				mEditText.setError(error);
			} else if ((mType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
					&& (!Patterns.EMAIL_ADDRESS.matcher(getValue()).matches())) {
				String error = getErrorMessage();
				mEditText.setError(error);
			} else if (mRegexPattern != null && mRegexPattern.length() > 0) {
				Pattern pattern = Pattern.compile(mRegexPattern);
				Matcher matcher = pattern.matcher(mEditText.getText());
				boolean matched = matcher.matches();
				if (!matched) {
					mEditText.setError(getErrorMessage());
				} else {
                    valid = true;
                }
			} else {
				valid = true;
			}
		} else if (mRequired) {
			String error = mContext.getString(StringIds.error_required);
			mEditText.setError(error);
		} else {
			valid = true;
		}
		// The error is cleared only on success, so a failed check leaves its message showing.
		if (valid) {
			mEditText.setError(null);
		}

		return valid;
	}

    private String getErrorMessage() {
        // A caller-supplied regexHint replaces the generic "invalid" message, which otherwise
        // includes the field's hint.
        return mRegexHint != null ? mRegexHint : mContext.getString(StringIds.error_invalid, mEditText.getHint());
    }


}
