package in.lansavik.android.base.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import in.lansavik.android.base.MenuResources;

class InputFields$PhotoInputField$PhotoPickerDialog extends DialogFragment {

    /**
     * These mirror the menu item order handled by the click listener, which switches on the
     * literal values 0 and 1.
     */
    private static final int TAKE_NEW_PHOTO = 0;
    private static final int PICK_FROM_GALLERY = 1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setItems(MenuResources.photo_picker_options, new InputFields$PhotoInputField$PhotoPickerDialog$1(this));
        // Retains the fragment so the dialog and its inputField survive a configuration change.
        setRetainInstance(true);
        return builder.create();
    }

    final InputFields$PhotoInputField inputField;

    InputFields$PhotoInputField$PhotoPickerDialog(InputFields$PhotoInputField photoinputfield) {

        inputField = photoinputfield;
    }
}
