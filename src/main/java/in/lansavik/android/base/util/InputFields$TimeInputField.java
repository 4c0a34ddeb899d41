package in.lansavik.android.base.util;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import in.lansavik.android.JsonMapper;

import java.util.Calendar;

public class InputFields$TimeInputField implements TimePickerDialog.OnTimeSetListener, View.OnTouchListener, InputFields$InputField {

	private static final String TIME_MILLIS = "time_millis";
	private Calendar mCalendar;
	private Spinner mTime;
	private Activity mActivity;
	private String mCode;
	private boolean mTimeSet;
	private boolean mRequired;

	/**
	 * With no saved time, it defaults to the next whole hour (9:40 becomes 10:00), shows timeText,
	 * and counts as not set.
	 */
	public InputFields$TimeInputField(Activity activity, String code, String timeText, boolean required, Bundle savedInstanceState) {
		mActivity = activity;
		mCode = code;
		mRequired = required;
		mTime = new Spinner(mActivity);
		mTime.setOnTouchListener(this);
		mCalendar = Calendar.getInstance();
		// A time is saved only once it has been set, so a saved value always restores as set.
		if (savedInstanceState == null || !savedInstanceState.containsKey(mCode + TIME_MILLIS)) {
			mCalendar.add(Calendar.HOUR_OF_DAY, 1);
			mCalendar.set(Calendar.MINUTE, 0);
			setSpinnerText(timeText);
			mTimeSet = false;
		} else {
			mCalendar.setTimeInMillis(savedInstanceState.getLong(mCode + TIME_MILLIS));
			setTime();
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
		return Util.timeToTwelveHourString(mCalendar.getTimeInMillis());
	}

	@Override
	public String getJsonValue() {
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
		if (event.getAction() == MotionEvent.ACTION_UP) {
			TimePickerFragment timeFragment = TimePickerFragment.getInstance(mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mRequired);
			timeFragment.setTimeChangeListener(this);
			timeFragment.show(mActivity.getFragmentManager(), "timePicker");
			handled = true;
		}

		return handled;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
		setTime();
	}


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
