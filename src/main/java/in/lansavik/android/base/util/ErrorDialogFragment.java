package in.lansavik.android.base.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Defines a DialogFragment to display an error dialog set via setDialog.
 */
public class ErrorDialogFragment extends DialogFragment {

    // The error dialog to display
    private Dialog mDialog = null;

    /**
     * Set the dialog to display
     * 
     * @param dialog
     *            An error dialog
     */
    public void setDialog(Dialog dialog) {
        // Must be called before show(); the dialog is held only in this field.
        mDialog = dialog;
    }

    /*
     * This method must return a Dialog to the DialogFragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns whatever setDialog stored. A recreated instance has none, because the dialog is
        // not saved in arguments.
        return mDialog;
    }
}
