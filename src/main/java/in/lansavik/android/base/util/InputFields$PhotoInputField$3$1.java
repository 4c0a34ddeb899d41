package in.lansavik.android.base.util;

import android.view.View;

/**
 * Set only after a successful load. A tap opens an ImageDialog for the same url, tagged
 * "ImageDialog".
 */
class InputFields$PhotoInputField$3$1 implements android.view.View.OnClickListener {

    @Override
    public void onClick(View view) {
        InputFields$PhotoInputField$ImageDialog imagedialog = new InputFields$PhotoInputField$ImageDialog(callback.inputField);
        imagedialog.setUrl(callback.url);
        imagedialog.show(callback.inputField.mActivity.getFragmentManager(), "ImageDialog");
    }

    final InputFields$PhotoInputField$3 callback;

    InputFields$PhotoInputField$3$1(InputFields$PhotoInputField$3 photoCallback) {
        callback = photoCallback;
    }
}
