/*
 * Builds the form's input widgets: free text, suggested text, date, time, code/name choice,
 * multi-select list, map location and photo, each behind the InputField contract. A form places
 * getView in its layout, calls validateInput before submitting, collects getJsonValue for the
 * request body and calls onSaveInstanceState before the activity may be recreated. Each
 * constructor takes that Bundle back and restores from keys built from the field's code, so codes
 * must differ between fields on one screen. Date and time fields hand off to picker fragments and
 * get results through listener callbacks. The location and photo fields register with the hosting
 * activity and start other activities, whose results return through onPhotoCapture, onPhotoPick or
 * the activity itself.
 */
package in.lansavik.android.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.DrawableResources;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.MenuResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.activity.BaseDetailsActivity;
import in.lansavik.android.base.activity.VymoBaseAddActivity;
import in.lansavik.android.base.location.LocationPickerActivity;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.model.PhotoDetails;
import in.lansavik.android.base.model.VymoLocation;
import in.lansavik.android.base.photo.PhotoLoadCallback;
import in.lansavik.android.base.photo.PhotoUploader;
import in.lansavik.android.base.photo.PhotoUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The input fields of the forms. Each kind implements InputField. The nested classes keep the
 * indentation of the separate files they were merged from.
 */
public class InputFields {

/**
 * One field of a form: its view, its validation and its value, both for showing and for
 * sending to the server.
 */
public interface InputField {

    /**
     * READ shows a value only; WRITE lets the user change it.
     */
    enum EditMode { READ, WRITE }

    /**
     * Each implementation builds its view once in the constructor and returns that same instance
     * on every call, so the form must add it to only one parent.
     */
    View getView();

    /**
     * Marks the field when its input is not acceptable.
     */
    boolean validateInput();

    /**
     * The value as shown to the user.
     */
    String getValue();

    /**
     * The value as raw JSON for the request body, or null to leave the field out.
     */
    String getJsonValue();

    /**
     * Writes the current value under keys derived from the field's code; the implementations'
     * constructors read the same keys back from their savedInstanceState argument.
     */
    void onSaveInstanceState(Bundle outState);
}

/**
 * A single EditText whose input type, length limits and optional regex drive validateInput; both
 * the shown and the JSON value come straight from the typed text.
 */
public static class TextInputField implements InputField {

	private String mCode;
	/**
	 * Built in the constructor and returned by getView; all reads of the value go through its
	 * current text.
	 */
	private EditText mEditText;
	private boolean mRequired;
	private Context mContext;
	/**
	 * Checked only in validateInput; a value of 0 or below never triggers the minimum-length
	 * error.
	 */
	private int mMinChars;
	/**
	 * Enforced while typing through a LengthFilter rather than in validateInput, so input longer
	 * than this cannot be entered at all.
	 */
	private int mMaxChars;
	private String mRegexPattern;
    private String mRegexHint;
    /**
     * The InputType bits as passed in, kept so validateInput can test the variation for email
     * addresses.
     */
    private int mType;

	/**
	 * Resolves hintId to a string and delegates to the String-hint constructor.
	 */
	public TextInputField(Context context, Bundle savedInstanceState, String defaultValue, String code, int hintId, int type,
									  int minChars, int maxChars, int minLines, boolean required, String regexPattern, String regexHint) {
		this(context, savedInstanceState, defaultValue, code,
                        context.getString(hintId), type, minChars, maxChars, minLines, required, regexPattern, regexHint);
	}

	/**
	 * The type argument is an android.text.InputType bitmask, used both for the keyboard and for
	 * the email check. A null or empty regexPattern turns the regex check off.
	 */
	public TextInputField(Context context, Bundle savedInstanceState, String defaultValue, String code, String hint, int type,
									  int minChars, int maxChars, int minLines, boolean required, String regexPattern, String regexHint) {
		// Initialize fields
		mContext = context;
        mEditText = new EditText(mContext);
		mCode = code;

		// Initialize the input field
		mEditText.setHint(hint);

		// setSingleLine runs after this call and changes the multi-line flag in the text input
		// class, so for text types minLines, not the type, decides single or multiple lines.
		mEditText.setInputType(type);
        mType = type;
        mRequired = required;
		mMinChars = minChars;
		mMaxChars = maxChars;
		mEditText.setMinLines(minLines);
		// A minLines of 0 or 1 gives a single-line field. Larger values allow multiple lines and
		// get the boxed background below.
		mEditText.setSingleLine(minLines <= 1);
		// Keeps text at the top of a taller multi-line box instead of the EditText's default
		// vertical centring.
		mEditText.setGravity(Gravity.TOP);
        mRegexPattern = regexPattern;
        mRegexHint = regexHint;
		// Input type 726 requires five letters, four digits and one letter
		if (mType == 726) {
			// This overrides whatever regexPattern the caller passed, while a caller's regexHint
			// is still used as the message.
			mRegexPattern = "[a-zA-Z]{5}[0-9]{4}[a-zA-Z]{1}";
		}

        if (minLines > 1) {
            mEditText.setBackgroundResource(DrawableResources.textview_background);
        }

        // The filter goes on before setText, and TextView applies its filters to set text too, so
        // a saved or default value longer than mMaxChars is cut to the limit.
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
		// The text is not trimmed, so spaces count as input; for example a single space passes the
		// required check and goes on to the length and pattern checks.
		return mEditText.getText().toString();
	}

	/**
	 * The interface asks for raw JSON, so the text is serialized by JsonMapper rather than
	 * returned as is.
	 */
	@Override
	public String getJsonValue() {
		// If it isn't required, and hasn't been set, then its not been set
		String value = getValue();
		// A required field that is empty still returns the JSON form of the empty string.
		return !mRequired && value.length() <= 0 ? null : JsonMapper.getInstance().toJson(value);
	}

	/**
	 * Even an empty string is saved, so after recreation containsKey is true and the saved empty
	 * text wins over defaultValue.
	 */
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
		// Starts false so that success must be set explicitly by a passing branch; failing
		// branches only set their error.
		boolean valid = false;

		// getValue is read again in the email check; both reads see the same current text.
		int inputLength = getValue().length();
		if (inputLength > 0) {
			// Enforce the minimum length; a negative minimum is no minimum
			if (inputLength < mMinChars) {
				// The message is formatted with the minimum; for example with mMinChars 10 and 6
				// characters typed, the argument is 10.
				mEditText.setError(mContext.getString(StringIds.error_less_digit, mMinChars));
			} else if (((mType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
					&& (!Patterns.EMAIL_ADDRESS.matcher(getValue()).matches())) {
				// The test masks mType with TYPE_MASK_VARIATION, so class and flag bits such as
				// multi-line do not stop an email-variation field from being checked.
				mEditText.setError(getErrorMessage());
			} else if (mRegexPattern != null && mRegexPattern.length() > 0) {
				// The pattern is compiled on every validation; a pattern string that does not
				// compile would throw PatternSyntaxException here.
				Pattern pattern = Pattern.compile(mRegexPattern);
				Matcher matcher = pattern.matcher(mEditText.getText());
				if (!matcher.matches()) {
					mEditText.setError(getErrorMessage());
				} else {
                    valid = true;
                }
			} else {
				valid = true;
			}
		} else if (mRequired) {
			// Required and empty gives the required message, never the invalid one, since the
			// other checks only run on non-empty text.
			mEditText.setError(mContext.getString(StringIds.error_required));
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

/**
 * Free text with suggestions from a fixed list, such as the stored addresses.
 */
public static class AutoCompleteTextInputField implements InputField {

    private String mCode;
    private AutoCompleteTextView mAutoComplete;

    /**
     * Saved state takes priority over defaultValue, as in TextInputField.
     */
    public AutoCompleteTextInputField(Context context, Bundle savedInstanceState, String defaultValue, String code,
                                      String hint, String[] options) {
        mCode = code;
        mAutoComplete = new AutoCompleteTextView(context);
        mAutoComplete.setHint(hint);
        // Suggestions come from options through the adapter, but the value is whatever text is in
        // the box, chosen or typed.
        mAutoComplete.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, options));
        // Uses the bare code as its key, just as TextInputField does.
        if (savedInstanceState != null && savedInstanceState.containsKey(mCode)) {
            mAutoComplete.setText(savedInstanceState.getString(mCode));
        } else if (defaultValue != null) {
            mAutoComplete.setText(defaultValue);
        }
    }

    @Override
    public View getView() {
        return mAutoComplete;
    }

    @Override
    public boolean validateInput() {
        // Always valid: there is no required flag, so any text, including none, is accepted.
        return true;
    }

    @Override
    public String getValue() {
        return mAutoComplete.getText().toString();
    }

    @Override
    public String getJsonValue() {
        // Left out while empty.
        return getValue().length() <= 0 ? null : JsonMapper.getInstance().toJson(getValue());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Empty text is saved too, so a restore keeps the box empty instead of falling back to
        // defaultValue.
        outState.putString(mCode, getValue());
    }
}

/**
 * A date shown in a spinner; a touch opens a DatePickerFragment. Until a date is set the spinner
 * shows dateText and the field counts as not set.
 */
public static class DateInputField implements DatePickerDialog.OnDateSetListener, View.OnTouchListener, InputField {

    /**
     * Told when the user picks a date, with the picked date in milliseconds.
     */
    public interface OnDateChangeListener {
        void onDateChange(long date);
    }

    /**
     * Appended to mCode to form the saved-state key, e.g. code "dob" is saved as "dobdate_millis".
     */
    private static final String DATE_MILLIS = "date_millis";
    /**
     * The format of getValue, as Util.dateToString writes it, so a value read back parses.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Used only by getYMD; it is separate from DATE_FORMAT, the format of getValue and of the
     * value constructor argument.
     */
    private static final DateFormat YMD_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Starts at the current instant, so before a date is set getValue and getYMD still format
     * today's date; only mDateSet tells the two cases apart.
     */
    private Calendar mCalendar;
    private Spinner mDate;
    private Activity mActivity;
    private String mCode;
    private String mSpinnerTextPrefix = "";
    /**
     * Set only by setMillis and never cleared; it drives validation, whether getJsonValue returns
     * null and whether anything is saved.
     */
    private boolean mDateSet;
    private boolean mRequired;
    private boolean mReadOnly;
    private long mMinDate;
    private long mMaxDate;
    private OnDateChangeListener mListener;

    /**
     * minDate and maxDate are offsets from now in milliseconds, 0 for no bound, as
     * DatePickerFragment takes them. A read-only field does not open the picker. Saved state takes
     * priority over value, a date as getValue writes it.
     */
    public DateInputField(Activity activity, String code, String dateText, boolean required, long minDate,
                          long maxDate, boolean readOnly, Bundle savedInstanceState, String value) {
        mActivity = activity;
        mCode = code;
        mRequired = required;
        mMinDate = minDate;
        mMaxDate = maxDate;
        mReadOnly = readOnly;
        mDate = new Spinner(mActivity);
        mDate.setOnTouchListener(this);
        mCalendar = Calendar.getInstance();
        // The placeholder goes in first; setMillis below replaces it with the formatted date when
        // a value is restored or parsed.
        setSpinnerText(dateText);
        if (savedInstanceState != null && savedInstanceState.containsKey(mCode + DATE_MILLIS)) {
            setMillis(savedInstanceState.getLong(mCode + DATE_MILLIS));
        } else if (value != null) {
            try {
                // value must parse as dd MMM yyyy in the default locale, e.g. "01 Mar 2016",
                // giving midnight of that day; on a ParseException only a log entry is written and
                // the field stays unset.
                setMillis(DATE_FORMAT.parse(value).getTime());
            } catch (ParseException e) {
                Log.e("DateInputField", "Invalid date: " + value);
            }
        }
        // A picker still open from before the activity was recreated reports to this field.
        DatePickerFragment picker = (DatePickerFragment) mActivity.getFragmentManager().findFragmentByTag(mCode + "datePicker");
        // Looked up by the same tag onTouch uses, mCode + "datePicker", so only this field's
        // picker is reattached.
        if (picker != null) {
            picker.setDateChangeListener(this);
        }
    }

    /**
     * Shown before the date, e.g. "From: " gives "From: 01 Mar 2016".
     */
    public void setSpinnerTextPrefix(String prefix) {
        // The prefix only affects the label; getValue and getJsonValue never include it.
        mSpinnerTextPrefix = prefix;
        // Before a date is set the placeholder stays as it is, and the prefix is applied at the
        // next setMillis.
        if (mDateSet) {
            setSpinnerText(mSpinnerTextPrefix + getValue());
        }
    }

    public void setListener(OnDateChangeListener listener) {
        mListener = listener;
    }

    /**
     * Sets the date without telling the listener.
     */
    public void setMillis(long millis) {
        // Replaces the whole instant, time of day included; getJsonValue later sends exactly these
        // milliseconds.
        mCalendar.setTimeInMillis(millis);
        mDateSet = true;
        setSpinnerText(mSpinnerTextPrefix + getValue());
    }

    public long getMillis() {
        return mCalendar.getTimeInMillis();
    }

    /**
     * The date as year-month-day, e.g. "2016-03-01".
     */
    public String getYMD() {
        // Like getValue, this formats even when no date is set, giving the current day.
        return YMD_FORMAT.format(mCalendar.getTime());
    }

    @Override
    public View getView() {
        return mDate;
    }

    @Override
    public boolean validateInput() {
        boolean valid = true;

        if (mRequired && !mDateSet) {
            // The selected view is the label from the single-item adapter; it can be null before
            // the spinner has been laid out, in which case only the return value reports the
            // failure.
            TextView selectedTextView = (TextView) mDate.getSelectedView();
            if (selectedTextView != null) {
                selectedTextView.setTextColor(mActivity.getResources().getColor(android.R.color.holo_red_dark));
            }
            valid = false;
        }

        return valid;
    }

    @Override
    public String getValue() {
        return DATE_FORMAT.format(mCalendar.getTime());
    }

    @Override
    public String getJsonValue() {
        // Sends epoch milliseconds. For a picked date these keep the time of day the calendar
        // already held, because onDateSet changes only year, month and day.
        return mDateSet ? JsonMapper.getInstance().toJson(getMillis()) : null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // Only ACTION_UP opens the picker, and returning true then keeps the spinner from treating
        // the tap as a click on its one item. A read-only field returns false and leaves the touch
        // to the spinner.
        if (!mReadOnly && event.getAction() == MotionEvent.ACTION_UP) {
            // The picker opens on the calendar's current date, which is today until a date is set.
            // "DMY" and both bounds are passed through unchanged.
            DatePickerFragment dateFragment = DatePickerFragment.getInstance(mCalendar.get(Calendar.YEAR),
                    mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), mRequired, "DMY", mMinDate, mMaxDate);
            dateFragment.setDateChangeListener(this);
            // This tag is what the constructor searches for to reattach a picker after recreation.
            dateFragment.show(mActivity.getFragmentManager(), mCode + "datePicker");
            handled = true;
        }

        return handled;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, as in Calendar, so March arrives as 2 and is stored
        // unchanged.
        mCalendar.set(year, monthOfYear, dayOfMonth);
        // Going through setMillis marks the date set and refreshes the label. The listener is told
        // only on this user path, never by a direct setMillis call.
        setMillis(mCalendar.getTimeInMillis());
        if (mListener != null) {
            mListener.onDateChange(getMillis());
        }
    }

    /**
     * The spinner is only a display. Its single-item adapter shows one label.
     */
    private void setSpinnerText(String dateText) {
        // A new adapter each time, so the spinner always holds exactly one item and position 0 is
        // the label.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item,
                new String[]{dateText});
        mDate.setAdapter(spinnerArrayAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An unset date saves nothing, so after recreation the constructor falls back to parsing
        // its value argument or shows the placeholder.
        if (mDateSet) {
            outState.putLong(mCode + DATE_MILLIS, mCalendar.getTimeInMillis());
        }
    }
}

/**
 * A time of day shown in a spinner; a touch opens a TimePickerFragment, and the JSON value is the
 * time since midnight in milliseconds, not an instant.
 */
public static class TimeInputField implements TimePickerDialog.OnTimeSetListener, View.OnTouchListener, InputField {

	private static final String TIME_MILLIS = "time_millis";
	private Calendar mCalendar;
	private Spinner mTime;
	private Activity mActivity;
	private String mCode;
	/**
	 * Set only by setTime, and never cleared once set; it decides validation, getJsonValue and
	 * saving.
	 */
	private boolean mTimeSet;
	private boolean mRequired;

	/**
	 * With no saved time, it defaults to the next whole hour (9:40 becomes 10:00), shows timeText,
	 * and counts as not set.
	 */
	public TimeInputField(Activity activity, String code, String timeText, boolean required, Bundle savedInstanceState) {
		mActivity = activity;
		mCode = code;
		mRequired = required;
		mTime = new Spinner(mActivity);
		mTime.setOnTouchListener(this);
		mCalendar = Calendar.getInstance();
		// A time is saved only once it has been set, so a saved value always restores as set.
		if (savedInstanceState == null || !savedInstanceState.containsKey(mCode + TIME_MILLIS)) {
			// add rolls over into the date, so at 23:20 the calendar moves to 00:00 of the next
			// day; only hour and minute are used later, so the date change does not matter.
			mCalendar.add(Calendar.HOUR_OF_DAY, 1);
			// Seconds and milliseconds are left as they were; getMillis ignores them, but the
			// saved instant keeps them.
			mCalendar.set(Calendar.MINUTE, 0);
			setSpinnerText(timeText);
			mTimeSet = false;
		} else {
			// The saved value is the full calendar instant, of which only hour and minute are read
			// afterwards.
			mCalendar.setTimeInMillis(savedInstanceState.getLong(mCode + TIME_MILLIS));
			setTime();
		}
		// A picker still open from before the activity was recreated reports to this field.
		TimePickerFragment picker = (TimePickerFragment) mActivity.getFragmentManager().findFragmentByTag(mCode + "timePicker");
		if (picker != null) {
			picker.setTimeChangeListener(this);
		}
	}

	@Override
	public View getView() {
		return mTime;
	}

	@Override
	public boolean validateInput() {
		boolean valid = true;

		if (mRequired && !mTimeSet) {
				TextView selectedTextView = (TextView) mTime.getSelectedView();
				selectedTextView.setTextColor(mActivity.getResources().getColor(android.R.color.holo_red_dark));
				valid = false;
		}

		return valid;
	}

	@Override
	public String getValue() {
		// Formatted from the full calendar instant by Util.timeToTwelveHourString, even while no
		// time is set.
		return Util.timeToTwelveHourString(mCalendar.getTimeInMillis());
	}

	@Override
	public String getJsonValue() {
		// Unlike DateInputField this sends time-of-day milliseconds from getMillis, e.g.
		// 52,200,000 for 14:30, not epoch milliseconds.
		return mTimeSet ? JsonMapper.getInstance().toJson(getMillis()) : null;
	}

	/**
	 * Returns milliseconds since midnight and ignores the date. For 14:30 that is
	 * (14*60+30)*60*1000 = 52,200,000. The largest value, 86,340,000 for 23:59, fits in an int.
	 */
	public long getMillis() {
		return (mCalendar.get(Calendar.HOUR_OF_DAY)*60 + mCalendar.get(Calendar.MINUTE)) * 60*1000;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		// There is no read-only mode here, so every touch release opens the picker.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The picker starts at the calendar's hour and minute, which is the next whole hour
			// until a time is chosen.
			TimePickerFragment timeFragment = TimePickerFragment.getInstance(mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mRequired);
			timeFragment.setTimeChangeListener(this);
			timeFragment.show(mActivity.getFragmentManager(), mCode + "timePicker");
			handled = true;
		}

		return handled;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Only hour and minute change; the date part of the calendar is left as it was.
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
		setTime();
	}


	/**
	 * Public so a caller can mark whatever the calendar holds as chosen; it does not notify
	 * anyone, as this field has no listener.
	 */
	public void setTime() {
		mTimeSet = true;
		setSpinnerText(getValue());
	}

	/**
	 * The spinner is only a display. Its single-item adapter shows one label.
	 */
	private void setSpinnerText(String timeText) {
		String[] spinnerArray = new String[1];
		spinnerArray[0] = timeText;
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, spinnerArray);
		mTime.setAdapter(spinnerArrayAdapter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mTimeSet) {
			outState.putLong(mCode + TIME_MILLIS, mCalendar.getTimeInMillis());
		}
	}
}

/**
 * A spinner over CodeName options: it shows the names and its value is the selected code. An
 * option with the code "" is a placeholder, which a required field does not accept.
 */
public static class CodeNameSpinnerInputField implements InputField {

    /**
     * Appended to mCode to form the saved-state key for the selected code.
     */
    private static final String SELECTED = "selected";
    private Context mContext;
    private Spinner mSpinner;
    private String mCode;
    private boolean mRequired;

    /**
     * The option whose code, or else whose name, equals the saved or the given value is selected.
     */
    public CodeNameSpinnerInputField(Context context, Bundle savedInstanceState, String value, String code,
                                     CodeName[] options, boolean required) {
        mContext = context;
        mCode = code;
        mRequired = required;
        mSpinner = new Spinner(mContext);
        // Util.setupSpinner gets null when options is null; the selection loop below then does
        // nothing.
        Util.setupSpinner(mContext, mSpinner, options == null ? null : Arrays.asList(options));
        if (savedInstanceState != null && savedInstanceState.containsKey(mCode + SELECTED)) {
            // The saved code replaces the value argument. A saved null, meaning nothing was
            // selected, still passes containsKey, so value becomes null and no option is chosen.
            value = savedInstanceState.getString(mCode + SELECTED);
        }
        // A code match wins at once and stops the search, while only the first name match is
        // remembered in case no code matches later. For example, with options ("", "Select"),
        // ("D", "Delhi") and value "Delhi", index 1 is chosen by its name.
        int selection = -1;
        for (int i = 0; value != null && options != null && i < options.length; i++) {
            if (value.equals(options[i].getCode())) {
                selection = i;
                break;
            } else if (selection < 0 && value.equals(options[i].getName())) {
                selection = i;
            }
        }
        // With no match the spinner keeps its default selection, normally the first item, which
        // may be the placeholder.
        if (selection >= 0) {
            mSpinner.setSelection(selection);
        }
    }

    /**
     * The name shown for the selection, or null with nothing selected.
     */
    public String getName() {
        // Items are cast to CodeName, the type of the list given to Util.setupSpinner.
        CodeName selected = (CodeName) mSpinner.getSelectedItem();
        return selected != null ? selected.getName() : null;
    }

    @Override
    public View getView() {
        return mSpinner;
    }

    @Override
    public boolean validateInput() {
        boolean valid = true;

        if (mRequired && (getValue() == null || getValue().length() == 0)) {
            TextView selectedTextView = (TextView) mSpinner.getSelectedView();
            if (selectedTextView != null) {
                selectedTextView.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_dark));
            }
            valid = false;
        }

        return valid;
    }

    /**
     * The selected code, or null with nothing selected.
     */
    @Override
    public String getValue() {
        CodeName selected = (CodeName) mSpinner.getSelectedItem();
        return selected != null ? selected.getCode() : null;
    }

    @Override
    public String getJsonValue() {
        // The placeholder counts as no selection.
        return getValue() == null || getValue().length() == 0 ? null : JsonMapper.getInstance().toJson(getValue());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null code is stored as null; the constructor's restore then selects nothing, as noted
        // there.
        outState.putString(mCode + SELECTED, getValue());
    }
}

/**
 * Input field for multi-select auto complete text field
 */
public static class MultiSelectAutoCompleteInputField
        implements AdapterView.OnItemClickListener, InputField {

    /**
     * DATA and SELECTION_MODE are appended to mCode to form the saved-state keys.
     */
    private static final String DATA = "data";
    private static final String SELECTION_MODE = "selection_mode";

    private AutoCompleteTextView mAutoComplete;
    /**
     * Vertical layout holding the text box first and, in multi-select mode, one removable row per
     * selected item below it.
     */
    LinearLayout mContainer;
    private Activity mActivity;
    /**
     * The selected items, kept in step with the rows; getValue, getJsonValue and validation all
     * read it.
     */
    ArrayList<CodeName> mData = new ArrayList<>();
    private String mCode;
    private String mHint;
    private String mSelectionHint;
    /**
     * The name of the last picked item in single-select mode; validateSelection compares the box's
     * text against it.
     */
    private String mSingleSelectedText;
    private boolean mRequired;
    private boolean mSingleSelect;

    /**
     * When options is null the field is only an empty container. No text box is added and mData
     * stays empty.
     */
    public MultiSelectAutoCompleteInputField(Activity activity,
                                                         Bundle savedInstanceState,
                                                         String json,
                                                         String code,
                                                         String hint,
                                                         String selectionHint,
                                                         List<CodeName> options,
                                                         boolean singleSelect,
                                                         boolean required) {
        mActivity = activity;
        mRequired = required;
        mSingleSelect = singleSelect;
        mCode = code;
        mHint = hint;
        mSelectionHint = selectionHint;
        mSingleSelectedText = "";

        mContainer = new LinearLayout(mActivity);
        mContainer.setOrientation(LinearLayout.VERTICAL);

        mAutoComplete = new AutoCompleteTextView(mActivity);
        mAutoComplete.setMaxLines(5);
        mAutoComplete.setHint(mSelectionHint);
        if (options != null) {
            // The dropdown shows each CodeName through its toString, as ArrayAdapter does with
            // simple_dropdown_item_1line.
            ArrayAdapter<CodeName> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, options);
            mAutoComplete.setAdapter(adapter);
            mAutoComplete.setOnItemClickListener(this);
            mContainer.addView(mAutoComplete);

            // Saved state takes precedence; json is used only when there is no saved state.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(mCode + DATA)) {
                    initData(savedInstanceState.getString(mCode + DATA));
                    // Restores the selected name from the first item so that single-select
                    // validation can match the restored text.
                    if (mData.size() > 0) {
                        this.mSingleSelectedText = mData.get(0).getName();
                    }
                }

                // A saved selection mode overrides the singleSelect argument.
                if (savedInstanceState.containsKey(mCode + SELECTION_MODE)) {
                    mSingleSelect = savedInstanceState.getBoolean(mCode + SELECTION_MODE);
                }
            } else if (json != null) {
                // Without saved state the json argument gives the starting selection, in the same
                // list-of-CodeName form that getJsonValue and onSaveInstanceState write.
                initData(json);
            }

            // Guarantees a non-null list when nothing was loaded or the JSON failed to parse.
            if (mData == null) {
                mData = new ArrayList<>();
            } else {
                // In single-select mode with several items the last one wins the box; for example
                // [Delhi, Pune] shows "Pune" and sets mSingleSelectedText to "Pune".
                for (CodeName codeName : mData) {
                    // Single-select shows the chosen name in the text box; multi-select adds a
                    // removable row for each item.
                    if (mSingleSelect) {
                        mSingleSelectedText = codeName.getName();
                        mAutoComplete.setText(codeName.getName());
                    } else {
                        // Each restored item gets its own removable row, in list order.
                        addChildView(codeName);
                    }
                }
            }
        }
    }

    /**
     * On a JsonSyntaxException the error is logged and mData is left as it was.
     */
    private void initData(String json) {
        if (json == null) {
            Log.e("MSACIF", "Null JSON");
        }
        try {
            // Captures ArrayList<CodeName> as a full generic type so Gson can deserialize the list.
            Type type = new TypeToken<ArrayList<CodeName>>() {
            }.getType();
            // Replaces mData outright, so any list loaded earlier is dropped.
            mData = JsonMapper.getInstance().fromJson(json, type);
        } catch (JsonSyntaxException ex) {
            Log.e("MSACIF", "Invalid JSON: " + json);
        }
    }

    @Override
    public View getView() {
        return mContainer;
    }

    @Override
    public boolean validateInput() {
        boolean isValid = true;

        if (mRequired) {
            // A required field fails when nothing is selected. In single-select mode the typed
            // text must also still equal the selected name.
            if (mData.size() == 0) {
                // Only clicked suggestions enter mData, so text typed into the box without
                // choosing one still counts as empty here.
                isValid = false;
                mAutoComplete.setError(mAutoComplete.getContext().getString(StringIds.error_required));
            } else if (mSingleSelect) {
                // An item was chosen, but the check still fails if the box was edited afterwards;
                // optional fields never run this check.
                isValid = validateSelection(mSingleSelectedText);
            }
        }

        return isValid;
    }

    private boolean validateSelection(String selectedText) {
        boolean isValid = true;
        String typedText = mAutoComplete.getText().toString();
        // For example, selecting "Delhi" and then editing the box to "Delh" makes the field
        // invalid.
        if (typedText.length() == 0 || !typedText.equals(selectedText)) {
            // The message is formatted with mHint, the field's name, not with the selection hint
            // shown inside the box.
            mAutoComplete.setError(mAutoComplete.getContext().getString(StringIds.error_invalid, mHint));
            isValid = false;
        } else {
            mAutoComplete.setError(null);
        }

        return isValid;
    }

    @Override
    public String getValue() {
        String text = "";
        // Every name is followed by the line separator, including the last one. An empty list
        // gives "".
        for (CodeName codeName : mData) {
            // The separator on Android is "\n", so Delhi and Pune give "Delhi\nPune\n".
            text += (codeName.getName() + System.getProperty("line.separator"));
        }

        return text;
    }

    @Override
    public String getJsonValue() {
        // Null only for an optional field with nothing selected. A required empty field still
        // serializes the empty list.
        return (!mRequired && mData.size() <= 0) ? null : JsonMapper.getInstance().toJson(mData);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is saved even when empty, so after recreation containsKey is true and the json
        // argument is ignored.
        outState.putString(mCode + DATA, JsonMapper.getInstance().toJson(mData));
        // Saving the mode lets the constructor rebuild the same display, box text or rows, after
        // recreation.
        outState.putBoolean(mCode + SELECTION_MODE, mSingleSelect);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the clicked, possibly filtered, adapter, so position is not an index
        // into options.
        CodeName codeName = (CodeName) parent.getItemAtPosition(position);
        // In multi-select mode an item whose code is already selected is rejected with a toast,
        // and the text is cleared.
        if (!mSingleSelect) {
            if (isAlreadySelected(codeName)) {
                // The format argument is the CodeName itself, so its toString is what the message
                // shows.
                String err = mAutoComplete.getContext().getString(StringIds.error_already_selected, codeName);
                Toast.makeText(mActivity, err, Toast.LENGTH_LONG).show();
                mAutoComplete.setText("");
            } else {
                // List and row grow together; addChildView also empties the box for the next pick.
                mData.add(codeName);
                addChildView(codeName);
            }
        } else {
            // In single-select mode the list is replaced, so it always holds exactly one item.
            mSingleSelectedText = codeName.getName();
            // No row is added here; the dropdown has already put the chosen item's text into the
            // box, which validateSelection later compares with the name.
            mData.clear();
            mData.add(codeName);
        }
    }

    private boolean isAlreadySelected(CodeName clickedElement) {
        boolean isAlreadySelected = false;
        for (CodeName codeName : mData) {
            // Duplicates are matched by code, not by name.
            if (codeName.getCode().equals(clickedElement.getCode())) {
                isAlreadySelected = true;
                break;
            }
        }

        return isAlreadySelected;
    }

    private void addChildView(final CodeName codeName) {
        // Inflated with a null parent, so the row root's own layout_ attributes are not applied;
        // addView below gives it the container's defaults.
        final LinearLayout llRowItem = (LinearLayout) mActivity.getLayoutInflater().inflate(LayoutResources.multi_select_row_item, null);
        ((TextView) llRowItem.findViewById(IdResources.selected_text)).setText(codeName.getName());
        // Clears the box so the next entry starts empty.
        mAutoComplete.setText("");
        mAutoComplete.clearListSelection();
        ImageView deleteButton = (ImageView) llRowItem.findViewById(IdResources.delete);
        // Delete button handler for one selected row. It removes the item from the data and its row
        // view together, so the list and the UI stay in step.
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // List.remove(Object) drops the first element equal to this CodeName, so the data
                // and the row are removed together.
                mData.remove(codeName);
                mContainer.removeView(llRowItem);
            }
        });

        // Rows are appended after the text box in the order the items were selected.
        mContainer.addView(llRowItem);
    }
}

/**
 * Input field for taking location input
 */
public static class LocationInputField implements InputField {

    /**
     * Intent extra key for the field's code, sent to the picker together with map_location and
     * read_only.
     */
    public static final String CODE = "code";
    private EditMode mMode;
    private Activity mActivity;
    private String mCode;
    private String mHint;
    private boolean mRequired;

    private LinearLayout mContainer;
    private ImageButton mLocationEdit;
    private ImageView mLocationImage;
    private TextView mLocationTitle;
    private TextView mLocationText;
    private ProgressBar mLoading;

    /**
     * null means no location; display, validation, getValue and getJsonValue all branch on it.
     */
    VymoLocation mMapLocation;

    /**
     * Wraps the given location in a new VymoLocation instead of keeping the caller's object. A
     * null location leaves the field empty.
     */
    public LocationInputField(Activity activity, Bundle savedInstanceState, String code, String hint,
            boolean required, EditMode mode, VymoLocation location) {
        mActivity = activity;
        mCode = code;
        mHint = hint;
        mRequired = required;
        mMode = mode;

        if (location != null) {
            mMapLocation = new VymoLocation(location.getLocation());
        }

        initialize(savedInstanceState);
    }

    private void initialize(Bundle savedInstanceState) {
        // Uses the same image_based_input_field layout as PhotoInputField: title, text, progress
        // bar, image and edit button.
        mContainer = (LinearLayout) mActivity.getLayoutInflater().inflate(LayoutResources.image_based_input_field, null);
        mLocationTitle = (TextView) mContainer.findViewById(in.lansavik.android.base.IdResources.title);
        mLocationTitle.setText(mHint);
        mLocationText = (TextView) mContainer.findViewById(in.lansavik.android.base.IdResources.text);
        mLoading = (ProgressBar) mContainer.findViewById(in.lansavik.android.base.IdResources.loading);
        mLocationImage = (ImageView) mContainer.findViewById(IdResources.image);
        mLocationEdit = (ImageButton) mContainer.findViewById(in.lansavik.android.base.IdResources.edit);

        // Saved state is read after the constructor argument, so a restored location replaces the
        // one passed in. The key is mCode, so fields sharing one Bundle need distinct codes.
        if (savedInstanceState != null && savedInstanceState.containsKey(mCode)) {
            mMapLocation = JsonMapper.getInstance().fromJson(savedInstanceState.getString(mCode), VymoLocation.class);
        }

        // A tap on the image opens the picker, read-only when a location is already set.
        mLocationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadLocationPickerActivity(mMapLocation != null);
            }
        });

        mLocationEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit button always opens the picker in edit mode, whether or not a location
                // is set.
                loadLocationPickerActivity(false);
            }
        });

        // Runs last, after any restore, so the view shows the final mMapLocation.
        handleLocation();
    }

    /**
     * Redraws everything from mMapLocation; every call made with a location set starts a new map
     * load.
     */
    public void handleLocation() {
        if (mMapLocation == null) {
            stopLoadingLocation();

            // With no location, READ mode only reports that there is none; any other mode prompts
            // the user to add one.
            if (mMode == EditMode.READ) {
                showText(StringIds.no_location);
            } else {
                showText(StringIds.add_location);
            }
        } else {
            // The edit button shows only in WRITE mode; READ and other modes hide it.
            if (mMode.equals(EditMode.WRITE)) {
                // In READ mode the button is hidden, but a tap on the image still opens the picker
                // read-only through the listener set in initialize.
                mLocationEdit.setVisibility(View.VISIBLE);
            } else {
                mLocationEdit.setVisibility(View.GONE);
            }

            // If map image view dimensions are already set,
            // load the location image.
            if (mLocationImage.getHeight() != 0 && mLocationImage.getWidth() != 0) {
                loadMap();
            } else {
                // Otherwise, wait for the image view to be laid out.
                mLocationImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The map is loaded once, on the first layout that gives the view a size.
                        if (mLocationImage.getHeight() != 0 && mLocationImage.getWidth() != 0) {
                            mLocationImage.removeOnLayoutChangeListener(this);
                            loadMap();
                        }
                    }
                });
            }
        }
    }

    /**
     * The map is requested at the image view's current size, so it needs non-zero width and
     * height. That is why handleLocation waits for layout first.
     */
    private String getMapUrl() {
        return Util.getStaticMapUrl(mActivity, mLocationImage.getWidth(), mLocationImage.getHeight(), mMapLocation);
    }

    // Loads the static map image for the current location.
    final void loadMap() {
        PhotoUtils.loadImageFromContext(mActivity, getMapUrl(), mLocationImage, new PhotoLoadCallback() {
            @Override
            public void onSuccess() {
                stopLoadingLocation();
            }

            @Override
            public void onFailure() {
                stopLoadingLocation();
                // mMapLocation stays set on failure, so validateInput still passes and
                // getJsonValue still returns the location.
                showText(StringIds.no_location);
            }
        });

        // Shown after the load is requested; both callbacks hide it again.
        showLoadingLocation();
    }

    /**
     * Only stores the location and does not redraw. Call handleLocation afterwards to update the
     * view.
     */
    public void setMapLocation(VymoLocation location) {
        mMapLocation = location;
    }

    // Loads the location picker activity
    public void loadLocationPickerActivity(boolean readOnly) {
        Intent intent = new Intent(mActivity, LocationPickerActivity.class);

        // With no current location the picker gets no map_location extra.
        if (mMapLocation != null) {
            // Sent in the same JSON form that getJsonValue returns.
            intent.putExtra("map_location", JsonMapper.getInstance().toJson(mMapLocation));
        }

        intent.putExtra(CODE, mCode);

        // Set the location field as a context for onActivityResult
        if (mActivity instanceof VymoBaseAddActivity) {
            ((VymoBaseAddActivity) mActivity)
                    .registerLocationField(BaseDetailsActivity.LOCATION_REQUEST, mCode, this);
        }
        // The two checks are independent, so an activity of both types has the field registered
        // twice, once by each method, under LOCATION_REQUEST and mCode.
        if (mActivity instanceof BaseDetailsActivity) {
            ((BaseDetailsActivity) mActivity)
                    .setResultField(BaseDetailsActivity.LOCATION_REQUEST, mCode, this);
        }
        // readOnly is passed as read_only, so the picker can open in view-only mode.
        intent.putExtra("read_only", readOnly);
        // The result goes to the activity's onActivityResult, not to this field; the field only
        // learns of it through the registration above.
        mActivity.startActivityForResult(intent, BaseDetailsActivity.LOCATION_REQUEST);
    }

    @Override
    public View getView() {
        return mContainer;
    }

    @Override
    public boolean validateInput() {
        boolean isValid = true;

        // Only a required field with no location fails; the title is turned red to flag it.
        if (mRequired) {
            if (mMapLocation == null) {
                isValid = false;
                mLocationTitle.setTextColor(mActivity.getResources().getColor(android.R.color.holo_red_dark));
            }
        }

        return isValid;
    }

    @Override
    public String getValue() {
        // Uses VymoLocation's own toString for display; getJsonValue gives the form that is sent.
        return mMapLocation != null ? mMapLocation.toString() : null;
    }

    @Override
    public String getJsonValue() {
        return mMapLocation != null ? JsonMapper.getInstance().toJson(mMapLocation) : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written when empty, so after a restore the location given to the constructor
        // is kept.
        if (mMapLocation != null) {
            outState.putString(mCode, JsonMapper.getInstance().toJson(mMapLocation));
        }
    }

    // Function to set the location text element to loading mode.
    public void showLoadingLocation() {
        // The text stays hidden until showText makes it visible again.
        mLocationText.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
    }

    // Function to hide the loading element.
    public void stopLoadingLocation() {
        mLoading.setVisibility(View.GONE);
    }

    // Function to display a message in the location text element
    final void showText(int stringId) {
        // stringId is a string resource id resolved by setText(int), e.g. StringIds.no_location.
        mLocationText.setText(stringId);
        mLocationText.setVisibility(View.VISIBLE);
    }
}

/**
 * A photo taken with the camera or picked from the gallery, scaled and saved by PhotoUploader,
 * then shown from the uploads directory or a presigned URL; its value is the PhotoDetails.
 */
public static class PhotoInputField implements InputField {

	/**
	 * Keys in the saved Bundle are prefixed with mCode, so several photo fields on one screen keep
	 * separate state.
	 */
	public static final String CODE = "code";
	private static final String PHOTO_DETAILS = "photo_details";
	private static final String RAW_PHOTO_FILE = "raw_photo_file";
	/**
	 * Request codes given to startActivityForResult and to registerPhotoField; capture and pick
	 * use different codes so their results can be told apart.
	 */
	public static final int PHOTO_CAPTURE = 150222;
	public static final int PHOTO_PICK = 150223;
	private static final String PHOTO_TYPE = "photo_type";

	private LinearLayout mContainer;
	Activity mActivity;
    private final boolean mShowPhoto;
    ImageView mPhotoImage;
    private PhotoUploader mPhotoClient;
	/**
	 * Camera output path, set by PhotoPickerDialog before the capture starts and read by
	 * onPhotoCapture.
	 */
	File mRawPhotoFile;
	/**
	 * null means no photo; otherwise its filename names the scaled copy looked up in
	 * mPhotoUploadsDir.
	 */
	private PhotoDetails mPhotoDetails;
	private boolean mRequired;
	private EditMode mMode;
	/**
	 * Package-visible because PhotoPickerDialog passes it to registerPhotoField.
	 */
	final String mCode;
    private final String mPostHint;
	private String mHint;
	private File mPhotoUploadsDir;
	private ProgressBar mLoading;
    private TextView mPhotoText;
    private TextView mPhotoTitle;
    private ImageButton mPhotoEdit;
    /**
     * Directory in which PhotoPickerDialog creates raw camera files, named by capture time.
     */
    File mPhotosDir;

	/**
	 * A null photoDetails leaves the field empty. A value saved in savedInstanceState replaces
	 * whatever is passed here.
	 */
	public PhotoInputField(Activity activity, Bundle savedInstanceState, String code,
                                          String hint, String postHint, boolean required, EditMode mode,
                                          PhotoDetails photoDetails, boolean showPhoto) {
        mActivity = activity;
		mCode = code;
        mPostHint = postHint;
		mHint = hint;
		mRequired = required;
		mMode = mode;
		if (photoDetails != null) {
			mPhotoDetails = photoDetails;
		}
        mShowPhoto = showPhoto;
		initialize(savedInstanceState);
	}

	/**
	 * Builds the views, restores any saved state, then draws either the photo or the post hint.
	 * Saved state must be read before handlePhoto() so that a restored photo is the one shown.
	 */
	private void initialize(Bundle savedInstanceState) {
        mContainer = (LinearLayout) mActivity.getLayoutInflater().inflate(LayoutResources.image_based_input_field, null);

        mPhotoTitle = (TextView) mContainer.findViewById(IdResources.title);
        mPhotoTitle.setText(mHint);
		mPhotoText = (TextView) mContainer.findViewById(IdResources.text);

		mLoading = (ProgressBar) mContainer.findViewById(IdResources.loading);

		mPhotoImage = (ImageView) mContainer.findViewById(IdResources.image);

        mPhotoEdit = (ImageButton) mContainer.findViewById(IdResources.edit);

        // Raw camera files live in mPhotosDir and scaled copies in mPhotoUploadsDir; handlePhoto
        // and deleteSampledPhotoFile look only in the latter.
        mPhotosDir = PhotoUtils.getPhotosDir(mActivity);
        mPhotoUploadsDir = PhotoUtils.getUploadsDir(mActivity);

        mPhotoClient = new PhotoUploader(mActivity);

		if (savedInstanceState != null && savedInstanceState.containsKey(mCode + PHOTO_DETAILS)) {
			mPhotoDetails = JsonMapper.getInstance().fromJson(savedInstanceState.getString(mCode + PHOTO_DETAILS), PhotoDetails.class);
		}
        // The camera writes to mRawPhotoFile, so its path is kept across activity recreation and
        // onPhotoCapture can still find the file.
        if (savedInstanceState != null && savedInstanceState.containsKey(mCode + RAW_PHOTO_FILE)) {
			mRawPhotoFile = new File(savedInstanceState.getString(mCode + RAW_PHOTO_FILE));
		}
        if (mMode == EditMode.WRITE) {
            mPhotoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // We wouldn't have a click listener if the view is read-only
                    showPhotoPickerDialog();
                }
            });
        }
        // This listener is set in every mode. Whether the button can be used depends on its
        // visibility, which handlePhoto() shows only in WRITE mode when a photo exists.
        mPhotoEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPickerDialog();
            }
        });
		// With mShowPhoto false, no image is loaded and only the post hint is shown, even if
		// mPhotoDetails is set.
		if (mShowPhoto) {
			handlePhoto();
		} else {
            stopLoadingPhoto();
            // This is setText with a string, not a resource id; a null postHint shows as empty
            // text.
            mPhotoText.setText(mPostHint);
            mPhotoText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getView() {
		return mContainer;
	}

	@Override
	public boolean validateInput() {
		boolean valid = true;
		
		if (mRequired) {
			// A photo passed in or restored counts even if its image failed to load.
			if (mPhotoDetails == null) {
                mPhotoTitle.setTextColor(mActivity.getResources().getColor(android.R.color.holo_red_dark));
				valid = false;
			}
		}

		return valid;
	}

	@Override
	public String getValue() {
		return mPhotoDetails != null ?  mPhotoDetails.toString() : null;
	}

	@Override
	public String getJsonValue() {
		// Returns null when no photo has been chosen.
		return mPhotoDetails != null ?  JsonMapper.getInstance().toJson(mPhotoDetails) : null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the details object if it exists
		if (mPhotoDetails != null) {
			outState.putString(mCode + PHOTO_DETAILS, JsonMapper.getInstance().toJson(mPhotoDetails));
		}
        if (mRawPhotoFile != null) {
			// onPhotoCapture deletes the file but does not clear this field, so the old path keeps
			// being saved until the next capture replaces it.
			outState.putString(mCode + RAW_PHOTO_FILE, mRawPhotoFile.getAbsolutePath());
        }
	}

    public PhotoDetails getPhotoDetails() {
        return mPhotoDetails;
	}

    final void showPhotoPickerDialog() {
        // The dialog holds this field and acts on it from its menu; the "PhotoPicker" tag names
        // the shown fragment.
        final PhotoPickerDialog dialog = new PhotoPickerDialog(this);
        dialog.show(mActivity.getFragmentManager(), "PhotoPicker");
    }

    private void showLoadingPhoto() {
        mPhotoText.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
    }

    final void stopLoadingPhoto() {
        mLoading.setVisibility(View.GONE);
    }

    final void showText(int resId) {
        mPhotoText.setText(resId);
        mPhotoText.setVisibility(View.VISIBLE);
    }

    /**
     * With no photo, shows a prompt that depends on the mode and leaves the edit button as it is.
     * With a photo, a copy in the uploads directory takes precedence over a presigned remote URL.
     */
    private void handlePhoto() {
		if (mPhotoDetails == null) {
            stopLoadingPhoto();
            if (mMode == EditMode.READ) {
                showText(StringIds.no_photo);
            } else {
                showText(StringIds.add_photo);
            }
		} else {
			if (mMode.equals(EditMode.WRITE)) {
				mPhotoEdit.setVisibility(View.VISIBLE);
			} else {
				mPhotoEdit.setVisibility(View.GONE);
			}
			String photoUrl;
			// A local file of this name is preferred and shown through a file Uri from
			// Uri.fromFile.
			File photoFile = new File(mPhotoUploadsDir, mPhotoDetails.getFilename());
			if (photoFile.exists()) {
				photoUrl = Uri.fromFile(photoFile).toString();
			} else {
				// Without a store (no S3 config) there is no URL, and no photo is shown.
				URL presigned = new PhotoUploader(mActivity).presignUrl(mPhotoDetails);
				photoUrl = presigned != null ? presigned.toString() : null;
			}
			if (photoUrl == null) {
                mPhotoText.setText(StringIds.no_photo);
			} else {
                // Hides the text and shows the progress bar until one of the callbacks runs.
                showLoadingPhoto();
				final long startTime = SystemClock.elapsedRealtime();
				// startTime must come from SystemClock.elapsedRealtime, because onSuccess subtracts it from
				// that clock to record the download time.
				PhotoUtils.loadImageFromContext(mActivity, photoUrl, mPhotoImage, new PhotoLoadCallback() {

					@Override
					public void onSuccess() {
						stopLoadingPhoto();
						// Set only after a successful load. A tap opens an ImageDialog for the same url, tagged
						// "ImageDialog".
						mPhotoImage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// Passing this field gives the dialog a non-null inputField, so
								// ImageDialog.onCreate lets it show.
								ImageDialog imageDialog = new ImageDialog(PhotoInputField.this);
								// photoUrl is assigned exactly once on each path, so it is
								// effectively final and usable inside this inner class.
								imageDialog.setUrl(photoUrl);
								imageDialog.show(mActivity.getFragmentManager(), "ImageDialog");
							}
						});
						long downloadTime = SystemClock.elapsedRealtime() - startTime;
						// Records photo_download with the elapsed milliseconds; for example a load
						// that took 1.2 s records 1200.
						EventManager.start(mActivity, "photo_download").addData("context", mActivity).addData("photo_download_time", downloadTime).record();
					}

					@Override
					public void onFailure() {
						stopLoadingPhoto();
						showText(StringIds.no_photo);
						// Clears the tap handler so a failed photo cannot open the image dialog.
						mPhotoImage.setOnClickListener(null);
					}
				});
			}
		}
	}

	/**
	 * Removes the local scaled copy of the current photo, if any. It depends on mPhotoDetails
	 * still naming the old file.
	 */
	private void deleteSampledPhotoFile() {
		if (mPhotoDetails != null) {
			File photoFile = new File(mPhotoUploadsDir, mPhotoDetails.getFilename());
			if (photoFile.exists()) {
				photoFile.delete();
			}
		}
	}

	private void deleteRawPhotoFile() {
		if (mRawPhotoFile != null) {
			mRawPhotoFile.delete();
		}
	}

	/**
	 * The raw camera file is deleted in every outcome: cancel, scaling failure and success.
	 */
	public void onPhotoCapture(int resultCode) {
		if (resultCode != Activity.RESULT_OK) {
            deleteRawPhotoFile();
        } else {
			// scaleAndSave returns null when it cannot produce a photo, which leads to the toast
			// branch below.
			PhotoDetails photoDetails = mPhotoClient.scaleAndSave(Uri.fromFile(mRawPhotoFile));
			if (photoDetails != null) {
				// This must run before mPhotoDetails is replaced, otherwise it would delete the
				// new photo's file instead of the old one.
				deleteSampledPhotoFile();
				// handlePhoto runs before the raw file is deleted, but it reads only the scaled
				// copy in the uploads directory.
				mPhotoDetails = photoDetails;
				handlePhoto();
				deleteRawPhotoFile();
			} else {
				deleteRawPhotoFile();
				Toast.makeText(mActivity, StringIds.error_photo, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A picked image has no raw temp file to remove. A cancelled pick leaves the current photo
	 * unchanged.
	 */
	public void onPhotoPick(int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			// The picked content Uri goes straight to scaleAndSave, so there is nothing local to
			// delete afterwards.
			PhotoDetails photoDetails = mPhotoClient.scaleAndSave(intent.getData());
			if (photoDetails != null) {
				deleteSampledPhotoFile();
				mPhotoDetails = photoDetails;
				handlePhoto();
			} else {
				Toast.makeText(mActivity, StringIds.error_photo, Toast.LENGTH_LONG).show();
			}
		}
	}

/**
 * Shows a loaded photo again at dialog size by loading its url a second time into an AlertDialog.
 */
public static class ImageDialog extends DialogFragment {

    /**
     * Restored by the framework after the process ended, the dialog has lost its field and url, so
     * it closes instead of showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the package constructor sets inputField; the public no-argument one used on restore
        // leaves it null.
        if (inputField == null) {
            // With showsDialog false, onCreateDialog is not used to build a dialog, and dismiss
            // removes the fragment.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        // Inflated with a null parent, since AlertDialog.Builder.setView takes the view as it is.
        View view = getActivity().getLayoutInflater().inflate(LayoutResources.image_dialog, null);
        ImageView imageView = (ImageView)view.findViewById(in.lansavik.android.base.IdResources.image_view);
        final ProgressBar progressBar = (ProgressBar)view.findViewById(in.lansavik.android.base.IdResources.loading);
        // Reads mUrl here, so setUrl must be called before the dialog is shown. The progress bar is
        // hidden on both success and failure, so it never stays spinning.
        PhotoUtils.loadImageFromFragment(this, mUrl, imageView, new PhotoLoadCallback() {

            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure() {
                progressBar.setVisibility(View.GONE);
            }
        });
        builder.setView(view);
        // Retains the fragment across configuration changes, so mUrl and inputField survive a
        // rotation.
        setRetainInstance(true);
        return builder.create();
    }

    /**
     * Returns this so the url can be set while building the dialog.
     */
    public ImageDialog setUrl(String url) {
        mUrl = url;
        return this;
    }

    /**
     * Not written to any Bundle; it lives only in the retained instance.
     */
    private String mUrl;
    final PhotoInputField inputField;

    /**
     * For the framework, which restores a shown dialog through this constructor.
     */
    public ImageDialog() {
        this(null);
    }

    ImageDialog(PhotoInputField photoInputField) {

        inputField = photoInputField;
    }
}

/**
 * Offers the camera or the gallery for one PhotoInputField, registers the field with the activity
 * and starts the matching activity with its request code.
 */
public static class PhotoPickerDialog extends DialogFragment {

    /**
     * These mirror the menu item order handled by the click listener, which switches on them.
     */
    private static final int TAKE_NEW_PHOTO = 0;
    private static final int PICK_FROM_GALLERY = 1;

    /**
     * Restored by the framework after the process ended, the dialog has lost its field, so it
     * closes instead of showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (inputField == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setItems(MenuResources.photo_picker_options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Indexes follow the item order of photo_picker_options: 0 takes a new photo and 1 picks
                // from the gallery.
                switch(i) {
                // Any index other than the two options does nothing.
                default:
                    break;

                case TAKE_NEW_PHOTO:
                    // Without a camera feature only a long toast is shown and nothing is started.
                    if (!inputField.mActivity.getPackageManager().hasSystemFeature("android.hardware.camera")) {
                        Toast.makeText(getActivity(), StringIds.error_camera, Toast.LENGTH_LONG).show();
                        break;
                    }
                    ((VymoBaseAddActivity)inputField.mActivity).registerPhotoField(PHOTO_CAPTURE, inputField.mCode, inputField);
                    // Names the capture file by the current time so each photo gets its own file in
                    // mPhotosDir.
                    inputField.mRawPhotoFile = new File(inputField.mPhotosDir, PhotoUtils.dateFormat.format(new Date()) + ".jpg");
                    // The raw path is stored on the field before the camera starts, so
                    // onPhotoCapture and onSaveInstanceState both see it.
                    getActivity().startActivityForResult(PhotoUtils.createCaptureIntent(inputField.mRawPhotoFile), PHOTO_CAPTURE);
                    break;

                case PICK_FROM_GALLERY:
                    ((VymoBaseAddActivity)inputField.mActivity).registerPhotoField(PHOTO_PICK, inputField.mCode, inputField);
                    getActivity().startActivityForResult(PhotoUtils.createPickIntent(), PHOTO_PICK);
                    break;
                }
            }
        });
        // Retains the fragment so the dialog and its inputField survive a configuration change.
        setRetainInstance(true);
        return builder.create();
    }

    /**
     * Package-visible and final; the dialog reads the field's mActivity, mCode and mPhotosDir and
     * sets its mRawPhotoFile.
     */
    final PhotoInputField inputField;

    /**
     * For the framework, which restores a shown dialog through this constructor.
     */
    public PhotoPickerDialog() {
        this(null);
    }

    PhotoPickerDialog(PhotoInputField photoInputField) {

        inputField = photoInputField;
    }
}
}
}
