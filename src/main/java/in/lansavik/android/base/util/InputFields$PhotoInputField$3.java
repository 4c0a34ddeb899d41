package in.lansavik.android.base.util;

import android.os.SystemClock;

import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.photo.PhotoLoadCallback;

/**
 * startTime must come from SystemClock.elapsedRealtime, because onSuccess subtracts it from that
 * clock to record the download time.
 */
class InputFields$PhotoInputField$3 implements PhotoLoadCallback {

    @Override
    public void onSuccess() {
        inputField.stopLoadingPhoto();
        inputField.mPhotoImage.setOnClickListener(new InputFields$PhotoInputField$3$1(this));
        long l = SystemClock.elapsedRealtime() - startTime;
        EventManager.start(inputField.mActivity, "photo_download").addData("context", inputField.mActivity).addData("photo_download_time", l).record();
    }

    @Override
    public void onFailure() {
        inputField.stopLoadingPhoto();
        inputField.showText(StringIds.no_photo);
        // Clears the tap handler so a failed photo cannot open the image dialog.
        inputField.mPhotoImage.setOnClickListener(null);
    }

    final InputFields$PhotoInputField inputField;
    final String url;
    final long startTime;

    InputFields$PhotoInputField$3(InputFields$PhotoInputField photoinputfield, String s, long l) {
        inputField = photoinputfield;

        url = s;
        startTime = l;
    }
}
