package in.lansavik.android.base.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.photo.PhotoUtils;

class InputFields$PhotoInputField$ImageDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(LayoutResources.image_dialog, null);
        ImageView imageView = (ImageView)view.findViewById(in.lansavik.android.base.IdResources.image_view);
        ProgressBar progressBar = (ProgressBar)view.findViewById(in.lansavik.android.base.IdResources.loading);
        // Reads mUrl here, so setUrl must be called before the dialog is shown.
        PhotoUtils.loadImageFromFragment(this, mUrl, imageView, new InputFields$PhotoInputField$ImageDialog$1(this, progressBar));
        builder.setView(view);
        // Retains the fragment across configuration changes, so mUrl and inputField survive a
        // rotation.
        setRetainInstance(true);
        return builder.create();
    }

    /**
     * Returns this so the url can be set while building the dialog.
     */
    public InputFields$PhotoInputField$ImageDialog setUrl(String url) {
        mUrl = url;
        return this;
    }

    private String mUrl;
    final InputFields$PhotoInputField inputField;

    InputFields$PhotoInputField$ImageDialog(InputFields$PhotoInputField photoinputfield) {

        inputField = photoinputfield;
    }
}
