/*
 * Shows a date picker dialog that can hide the day, month or year field, can be made mandatory,
 * and can limit choices to dates set as offsets from now. getInstance stores every setting in the
 * arguments, and onCreateDialog reads them back. It hides each field whose letter is missing from
 * the show string. It also replaces the positive button so that it reports the picked date to the
 * listener given through setDateChangeListener.
 */
package in.lansavik.android.base.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

  DatePickerDialog.OnDateSetListener mListener;

  public void setDateChangeListener(DatePickerDialog.OnDateSetListener listener) {
    this.mListener = listener;
  }

  private static final String YEAR = "year";
  private static final String MONTH = "month";
  private static final String DAY = "day";
  private static final String REQUIRED = "required";
  private static final String SHOW_D_M_Y = "show_d_m_y";
  private static final String MIN_DATE = "min_date";
  private static final String MAX_DATE = "max_date";

  private static final int NO_FIELD_ID = -1;

  /**
   * month is handed straight to DatePickerDialog, which counts January as 0. show_d_m_y must not
   * be null, because the dialog calls contains on it. mindate and maxdate are millisecond offsets
   * from the current time, and 0 means no bound.
   */
  public static DatePickerFragment getInstance(int year, int month, int day, boolean required, String show_d_m_y,
                                               long mindate, long maxdate) {
    DatePickerFragment fragment = new DatePickerFragment();
    Bundle args = new Bundle();
    args.putInt(YEAR, year);
    args.putInt(MONTH, month);
    args.putInt(DAY, day);
    args.putBoolean(REQUIRED, required);
    args.putString(SHOW_D_M_Y, show_d_m_y);
    args.putLong(MIN_DATE, mindate);
    args.putLong(MAX_DATE, maxdate);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Maps one letter to the platform view id of that field. getIdentifier gives 0 when no such id
   * exists, and NO_FIELD_ID remains only when no letter matches. If the text holds more than one
   * letter, the last matching check wins.
   */
  final int getHiddenCode(Context context, String hideWhat) {
    int id = NO_FIELD_ID;
    if (hideWhat.contains("D"))
      id = context.getResources().getIdentifier("android:id/day", null, null);
    if (hideWhat.contains("M"))
      id = context.getResources().getIdentifier("android:id/month", null, null);
    if (hideWhat.contains("Y"))
      id = context.getResources().getIdentifier("android:id/year", null, null);
    return id;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    int year = getArguments().getInt(YEAR);
    int month = getArguments().getInt(MONTH);
    int day = getArguments().getInt(DAY);
    boolean required = getArguments().getBoolean(REQUIRED);
    final String showDmy = getArguments().getString(SHOW_D_M_Y);
    long mindate = getArguments().getLong(MIN_DATE);
    long maxdate = getArguments().getLong(MAX_DATE);
    final DatePickerDialog dialog = new DatePickerDialog(getActivity(), null, year, month, day) {
      @Override
      protected void onCreate(Bundle savedInstanceState) {
        // Fields are looked up after super.onCreate, once the dialog's views exist. For the show
        // string 'MY' only 'D' is missing, so only the day field is hidden.
        super.onCreate(savedInstanceState);
        String hideWhat = "DMY";
        for (int i = 0; i < hideWhat.length(); i++) {
          if (!showDmy.contains(hideWhat.substring(i, i + 1))) {
            int viewId = getHiddenCode(getContext(), hideWhat.substring(i, i + 1));
            if (viewId != 0) {
              View view = this.findViewById(viewId);
              if (view != null) {
                view.setVisibility(View.GONE);
              }
            }
          }
        }
      }
    };
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            final DatePicker datePicker = dialog.getDatePicker();
            try {
              // Clearing focus first makes a value still being edited in a field count before the
              // date is read.
              datePicker.clearFocus();
              mListener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            } catch (NullPointerException e) {
              Crashlytics.logException(new Exception("mListener:" + mListener + " Date Picker: " + datePicker));
            }
          }
        });
    // A required date gets no cancel button; the empty listener only lets the button close the
    // dialog.
    if (!required) {
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
    }
    // Each bound is the day at now plus the offset, with its hour, minute and second set to 0.
    if (mindate != 0) {
      dialog.getDatePicker().setMinDate(getDateWithoutTime(mindate));
    }
    if (maxdate != 0) {
      dialog.getDatePicker().setMaxDate(getDateWithoutTime(maxdate));
    }
    return dialog;
  }

  private long getDateWithoutTime(long offset) {
    // For example, an offset of 86,400,000 ms gives tomorrow at 00:00:00.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(System.currentTimeMillis() + offset);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    return cal.getTimeInMillis();
  }
}
