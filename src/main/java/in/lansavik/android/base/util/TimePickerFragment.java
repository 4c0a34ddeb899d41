/*
 * Dialog fragment that shows a TimePickerDialog preset to the hour and minute stored in its
 * arguments by getInstance, using 24-hour mode when the device setting asks for it. The listener
 * set through setTimeChangeListener is read when the dialog is created, so it must be set before
 * the fragment is shown.
 */
package in.lansavik.android.base.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;

public class  TimePickerFragment extends DialogFragment
{
    private static final String HOUR = "hour";
    private static final String MINUTES = "minutes";

    private static final String REQUIRED = "required";
    /**
     * Not stored in the arguments, so a fragment recreated by the system starts with a null
     * listener unless it is set again.
     */
    private TimePickerDialog.OnTimeSetListener mListener;
    public void setTimeChangeListener(TimePickerDialog.OnTimeSetListener aListener)
    {
        this.mListener = aListener;
    }

    /**
     * Values go into the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static TimePickerFragment getInstance(int hour, int minutes, boolean required)
    {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(HOUR, hour);
        bundle.putInt(MINUTES, minutes);
        bundle.putBoolean(REQUIRED, required);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int hour = getArguments().getInt(HOUR);
        int minutes = getArguments().getInt(MINUTES);
        boolean required = getArguments().getBoolean(REQUIRED);
        TimePickerDialog timePickerDialog =  new TimePickerDialog(getActivity(), mListener, hour, minutes,
                DateFormat.is24HourFormat(getActivity()));
        // Only optional pickers get a Cancel button; its empty handler means pressing it just
        // closes the dialog without calling the listener.
        if(!required)
        {
            timePickerDialog.setButton(Dialog.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        }
        return timePickerDialog;
    }
}
