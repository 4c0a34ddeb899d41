package in.lansavik.android.base.util;

import android.view.View;
import android.widget.ProgressBar;

import in.lansavik.android.base.photo.PhotoLoadCallback;

/**
 * The progress bar is hidden on both success and failure, so it never stays spinning.
 */
class InputFields$PhotoInputField$ImageDialog$1 implements PhotoLoadCallback {

    @Override
    public void onSuccess() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onFailure() {
        progressBar.setVisibility(View.GONE);
    }

    final InputFields$PhotoInputField$ImageDialog dialog;
    final ProgressBar progressBar;

    InputFields$PhotoInputField$ImageDialog$1(InputFields$PhotoInputField$ImageDialog imagedialog, ProgressBar progressbar) {
        dialog = imagedialog;

        progressBar = progressbar;
    }
}
