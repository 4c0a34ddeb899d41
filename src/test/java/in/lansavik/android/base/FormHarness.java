/*
 * Fills date and time fields the way a user would in Robolectric tests. pickDate and pickTime tap
 * the field, which must open a picker dialog. setDate or setTime then take the latest dialog
 * shown, set its value and click the positive button. Each step idles the main looper, so the
 * dialog's creation and the button's handler run before the next step.
 */
package in.lansavik.android.base;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Fills the date and time fields of a form the way a user does: a tap opens the picker, the
 * value is set in it and OK is pressed.
 */
public final class FormHarness {
    private FormHarness() {
    }

    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP at point 0,0 is dispatched, so the field must react to that event
        // alone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void ok(Dialog dialog) {
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pickDate(View dateField, Calendar date) {
        tap(dateField);
        setDate(date);
    }

    /** Sets the date in the open picker and presses OK. */
    public static void setDate(Calendar date) {
        // If the latest dialog is another kind, the cast throws ClassCastException; if no dialog
        // was shown, the null fails at updateDate.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog expects, so March passes 2.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        ok(dialog);
    }

    public static void pickTime(View timeField, int hourOfDay, int minute) {
        tap(timeField);
        setTime(hourOfDay, minute);
    }

    /** Sets the time in the open picker and presses OK. */
    public static void setTime(int hourOfDay, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // hourOfDay runs from 0 to 23, so 2 pm is 14.
        dialog.updateTime(hourOfDay, minute);
        ok(dialog);
    }
}
