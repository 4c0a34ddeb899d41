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
     * A recreated instance has no dialog, because the dialog is not saved in arguments, so it
     * closes instead of showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mDialog == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /*
     * This method must return a Dialog to the DialogFragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns whatever setDialog stored.
        return mDialog;
    }
}
