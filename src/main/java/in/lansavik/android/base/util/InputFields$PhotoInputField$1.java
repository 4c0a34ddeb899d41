package in.lansavik.android.base.util;

import android.view.View;

/**
 * Opens the photo picker dialog when the view it is set on is clicked.
 */
class InputFields$PhotoInputField$1 implements android.view.View.OnClickListener {

    @Override
    public void onClick(View view) {
        inputField.showPhotoPickerDialog();
    }

    final InputFields$PhotoInputField inputField;

    InputFields$PhotoInputField$1(InputFields$PhotoInputField photoinputfield) {
        inputField = photoinputfield;
    }
}
