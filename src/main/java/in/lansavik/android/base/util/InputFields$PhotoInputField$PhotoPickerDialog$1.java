package in.lansavik.android.base.util;

import android.content.DialogInterface;
import android.widget.Toast;

import in.lansavik.android.base.activity.VymoBaseAddActivity;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.photo.PhotoUtils;

import java.io.File;
import java.util.Date;

class InputFields$PhotoInputField$PhotoPickerDialog$1 implements android.content.DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Indexes follow the item order of photo_picker_options: 0 takes a new photo and 1 picks
        // from the gallery.
        switch(i) {
        default:
            break;

        case 0:
            // Without a camera feature only a long toast is shown and nothing is started.
            if (!dialog.inputField.mActivity.getPackageManager().hasSystemFeature("android.hardware.camera")) {
                Toast.makeText(dialog.getActivity(), StringIds.error_camera, 1).show();
                break;
            }
            ((VymoBaseAddActivity)dialog.inputField.mActivity).setResultField(150222, dialog.inputField.mCode, dialog.inputField);
            // Names the capture file by the current time so each photo gets its own file in
            // mPhotosDir.
            dialog.inputField.mRawPhotoFile = new File(dialog.inputField.mPhotosDir, PhotoUtils.dateFormat.format(new Date()) + ".jpg");
            dialog.getActivity().startActivityForResult(PhotoUtils.createCaptureIntent(dialog.inputField.mRawPhotoFile), 150222);
            break;

        case 1:
            ((VymoBaseAddActivity)dialog.inputField.mActivity).setResultField(150223, dialog.inputField.mCode, dialog.inputField);
            dialog.getActivity().startActivityForResult(PhotoUtils.createPickIntent(), 150223);
            break;
        }
    }

    final InputFields$PhotoInputField$PhotoPickerDialog dialog;

    InputFields$PhotoInputField$PhotoPickerDialog$1(InputFields$PhotoInputField$PhotoPickerDialog photopickerdialog) {
        dialog = photopickerdialog;
    }
}
