/*
 * Dialog fragment showing a message from its arguments with a single OK button whose action
 * depends on the type argument. TYPE_LOGIN relaunches the app's launch activity in a fresh task;
 * TYPE_LOGOUT logs out through NetworkManager and cancels a notification. Without arguments the
 * message is empty and the type is -1, so OK only closes the dialog.
 */
package in.lansavik.android.base.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.network.NetworkManager;
import in.lansavik.android.base.pushnotification.PushNotificationActions;

public class VymoBaseAlertDialog extends DialogFragment {

    public static final String MESSAGE = "message";
    public static final String TYPE = "type";
    public static final int TYPE_LOGOUT = 1;
    public static final int TYPE_LOGIN = 0;
    private String mMessage;
    /**
     * -1, or any value other than the two type constants, makes the OK button do nothing beyond
     * closing.
     */
    int mType;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        if (bundle != null) {
            mMessage = bundle.getString(MESSAGE);
            // getInt returns 0 when TYPE is absent, which is TYPE_LOGIN.
            mType = bundle.getInt(TYPE);
        } else {
            mMessage = "";
            mType = -1;
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mMessage);
        // TYPE_LOGIN calls startLoginActivity, which opens the login screen.
        builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Go to login page, or clear session of user.
                switch (mType) {
                    case TYPE_LOGIN:
                        startLoginActivity();
                        break;
                    case TYPE_LOGOUT:
                        NetworkManager.getInstance().logout(getActivity(), false, false, "User");
                        PushNotificationActions.cancelNotification(getActivity(), 20151124);
                        break;
                    default:
                }
            }
        });

        // Keeps this fragment instance across configuration changes.
        setRetainInstance(true);
        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        // Touches outside the dialog do not dismiss it, so the user has to use OK or the back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    protected void startLoginActivity() {
        // Uses the app's own launch intent; NEW_TASK with CLEAR_TASK removes existing activities
        // so the login screen starts a new back stack.
        Intent login = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(login);
    }
}
