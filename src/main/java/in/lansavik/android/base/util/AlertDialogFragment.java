/*
 * Shows an alert dialog whose title, message and button labels come from the fragment arguments,
 * and whose positive and negative buttons each either dismiss the dialog or start an activity from
 * an intent action and an optional data URI. getInstance fills the arguments, and the setters then
 * choose each button's action type, target action and data before the dialog is shown.
 * onCreateDialog adds a button only when its type is ACTION_DISMISS or higher, and the shared
 * click listener reads the same fields back when a button is pressed. Cancelling the dialog
 * finishes the hosting activity.
 */
package in.lansavik.android.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Action types: ACTION_NOT_AVAILABLE leaves the button out, ACTION_DISMISS closes the dialog
     * and ACTION_DO_OPERATION starts an activity. Any other value of 1 or more still adds the
     * button, because the check is >= ACTION_DISMISS, but it matches no case in the click
     * listener.
     */
    public static final int ACTION_NOT_AVAILABLE = -1;
    public static final int ACTION_DISMISS = 0;
    public static final int ACTION_DO_OPERATION = 2;

    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String POSITIVE_TEXT = "positive_text";
    public static final String NEGATIVE_TEXT = "negative_text";

    private String mTitle;
    private String mMessage;
    private String mPositiveText;
    private String mNegativeText;
    private Activity mActivity;

    String mTargetPositiveAction, mTargetNegativeAction;
    String mPositiveActionData, mNegativeActionData;
    /**
     * By default only the positive button appears, since the negative type starts as
     * ACTION_NOT_AVAILABLE.
     */
    int mPositiveActionType = ACTION_DISMISS, mNegativeActionType = ACTION_NOT_AVAILABLE;

    VymoAlertDialogClickListner clickListener = new VymoAlertDialogClickListner(this);

    public static AlertDialogFragment getInstance(String title,
                                                  String message, String positiveText, String negativeText) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(POSITIVE_TEXT, positiveText);
        args.putString(NEGATIVE_TEXT, negativeText);
        fragment.setArguments(args);
        return fragment;
    }

    public void setTargetPositiveAction(String intentAction) {
        this.mTargetPositiveAction = intentAction;
    }

    public void setTargetNegativeAction(String intentAction) {
        this.mTargetNegativeAction = intentAction;
    }

    public void setPositiveActionData(String data) {
        this.mPositiveActionData = data;
    }

    public void setNegativeActionData(String data) {
        this.mNegativeActionData = data;
    }

    public void setPositiveActionType(int type) {
        this.mPositiveActionType = type;
    }

    public void setNegativeActionType(int type) {
        this.mNegativeActionType = type;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept for onCancel, which finishes this activity and so relies on this line having run
        // first.
        mActivity = getActivity();
        mTitle = getArguments().getString(TITLE);
        mMessage = getArguments().getString(MESSAGE);
        mPositiveText = getArguments().getString(POSITIVE_TEXT);
        mNegativeText = getArguments().getString(NEGATIVE_TEXT);
        // Keeps this instance over configuration changes, so values given through the setters
        // survive; those values are not stored in the arguments.
        setRetainInstance(true);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder
                .setTitle(mTitle)
                .setMessage(mMessage);
        if (mPositiveActionType >= ACTION_DISMISS) {
            dialogBuilder.setPositiveButton(mPositiveText, clickListener);
        }
        if (mNegativeActionType >= ACTION_DISMISS) {
            dialogBuilder.setNegativeButton(mNegativeText, clickListener);
        }
        return dialogBuilder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mActivity.finish();
        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the teardown of the view on
        // a configuration change from reporting a dismiss that would remove this fragment, so the
        // dialog comes back after rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    static class VymoAlertDialogClickListner implements DialogInterface.OnClickListener {
        final AlertDialogFragment fragment;

        VymoAlertDialogClickListner(AlertDialogFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Handles both buttons for the fragment it was built with, and ignores any press that is
         * neither positive nor negative.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                switch (fragment.mPositiveActionType) {
                    case ACTION_DISMISS:
                        dialog.dismiss();
                        break;
                    // Starts nothing when no target action was set; when a data string is present
                    // it becomes the intent's URI.
                    case ACTION_DO_OPERATION:
                        if (fragment.mTargetPositiveAction != null) {
                            Intent intent = new Intent(fragment.mTargetPositiveAction);
                            if (fragment.mPositiveActionData != null) {
                                intent.setData(Uri.parse(fragment.mPositiveActionData));
                            }
                            fragment.startActivity(intent);
                        }
                        break;
                }
            } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                switch (fragment.mNegativeActionType) {
                    case ACTION_DISMISS:
                        dialog.dismiss();
                        break;
                    case ACTION_DO_OPERATION:
                        if (fragment.mTargetNegativeAction != null) {
                            Intent intent = new Intent(fragment.mTargetNegativeAction);
                            if (fragment.mNegativeActionData != null) {
                                intent.setData(Uri.parse(fragment.mNegativeActionData));
                            }
                            fragment.startActivity(intent);
                        }
                        break;
                }
            }
        }
    }
}
