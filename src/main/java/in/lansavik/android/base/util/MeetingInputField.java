/*
 * Combines a date field, a time field and a duration spinner into one meeting field whose value is
 * JSON of the start in milliseconds and the duration code. The constructor parses the incoming
 * JSON, builds the three sub-fields from saved state, and only then copies the parsed date and
 * time into whichever sub-fields are still empty. getMillis joins the date's day with the time
 * field's offset. Validation and getJsonValue build on getMillis, while getValue uses the
 * sub-fields' own texts.
 */
package in.lansavik.android.base.util;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.preferences.BasePreferences;

import java.util.Calendar;

/**
 * A meeting: its date, its time and its duration, under a title. Date and time must both be set
 * and lie in the future.
 */
public class MeetingInputField implements InputFields.InputField {

    /**
     * The JSON value, e.g. {"date":1456819200000,"duration":"30"}: the start in milliseconds and
     * the code of the duration.
     */
    private static class MeetingValue {
        private long date;
        private String duration;
    }

    private Activity mActivity;
    private LinearLayout mContainer;
    private InputFields.DateInputField mDate;
    private InputFields.TimeInputField mTime;
    private InputFields.CodeNameSpinnerInputField mDuration;

    /**
     * The durations offered are those of BasePreferences.getMeetingDurations; options replaces
     * them when given and showAllMeetings is false. value is a JSON value this field gave; saved
     * state takes priority over it. minDate and maxDate bound the date as DateInputField takes
     * them.
     */
    public MeetingInputField(Activity activity, String code, String hint, String value, CodeName[] options,
                             long minDate, long maxDate, boolean showAllMeetings, Bundle savedInstanceState) {
        mActivity = activity;
        MeetingValue meetingValue = null;
        try {
            // A parse failure is logged and leaves meetingValue null, so the field starts empty or
            // from saved state alone.
            meetingValue = JsonMapper.getInstance().fromJson(value, MeetingValue.class);
        } catch (JsonSyntaxException e) {
            Log.e("MeetingInputField", "Invalid meeting: " + value);
        }

        mContainer = (LinearLayout) mActivity.getLayoutInflater().inflate(LayoutResources.meeting_row, null);
        ((TextView) mContainer.findViewById(IdResources.title)).setText(hint);

        // Date and time are created with the meeting's own code, while the duration spinner uses
        // code + "_duration".
        mDate = new InputFields.DateInputField(mActivity, code, mActivity.getString(StringIds.date), true,
                minDate, maxDate, false, savedInstanceState, null);
        mTime = new InputFields.TimeInputField(mActivity, code, mActivity.getString(StringIds.time), true,
                savedInstanceState);
        // Options are used only when showAllMeetings is false and options is non-null; in every
        // other case, for example showAllMeetings true with options given, the preference
        // durations are offered.
        CodeName[] durations = showAllMeetings || options == null ? BasePreferences.getMeetingDurations(mActivity) : options;
        mDuration = new InputFields.CodeNameSpinnerInputField(mActivity, savedInstanceState,
                meetingValue != null ? meetingValue.duration : null, code + "_duration", durations, false);

        // A meeting read back sets date and time unless saved state already did.
        if (meetingValue != null && mDate.getJsonValue() == null) {
            mDate.setMillis(meetingValue.date);
        }
        if (meetingValue != null && mTime.getJsonValue() == null) {
            // Hour and minute are read in the default time zone, the same calendar getMillis uses
            // to find the day.
            mTime.onTimeSet(null, getCalendar(meetingValue.date).get(Calendar.HOUR_OF_DAY),
                    getCalendar(meetingValue.date).get(Calendar.MINUTE));
        }

        // The sub-field views go below the title inflated from meeting_row, in the order date,
        // time, duration.
        mContainer.addView(mDate.getView());
        mContainer.addView(mTime.getView());
        mContainer.addView(mDuration.getView());
    }

    private static Calendar getCalendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * The start of the meeting: the day of the date at the time of the time field.
     */
    public long getMillis() {
        Calendar calendar = getCalendar(mDate.getMillis());
        // Zeroing the clock fields gives midnight of the date's day, so whatever time of day the
        // date field's millis carry is dropped before the time field's millis are added.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() + mTime.getMillis();
    }

    @Override
    public View getView() {
        return mContainer;
    }

    /**
     * The first failing check is toasted: no date, no time, or a start that is not in the future.
     */
    @Override
    public boolean validateInput() {
        // 0 means no error; otherwise this holds the string id of the message to toast.
        int error = 0;
        if (!mDate.validateInput()) {
            error = StringIds.error_date;
        } else if (!mTime.validateInput()) {
            error = StringIds.error_time;
        } else if (getMillis() <= System.currentTimeMillis()) {
            error = StringIds.error_date_future;
        }
        if (error != 0) {
            Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
        }
        return error == 0;
    }

    @Override
    public String getValue() {
        String value = mDate.getValue() + ", " + mTime.getValue();
        // When the spinner has no name selected, the bracketed duration is left out.
        return mDuration.getName() != null ? value + " (" + mDuration.getName() + ")" : value;
    }

    @Override
    public String getJsonValue() {
        // Without both date and time the value is null, which InputFieldsGroup treats as no entry.
        if (mDate.getJsonValue() == null || mTime.getJsonValue() == null) {
            return null;
        }
        MeetingValue meetingValue = new MeetingValue();
        meetingValue.date = getMillis();
        // The JSON keeps the spinner's value (the duration code), while getValue shows its name.
        meetingValue.duration = mDuration.getValue();
        return JsonMapper.getInstance().toJson(meetingValue);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each sub-field saves its own state; the constructor restores these before applying any
        // JSON value.
        mDate.onSaveInstanceState(outState);
        mTime.onSaveInstanceState(outState);
        mDuration.onSaveInstanceState(outState);
    }
}
