/*
 * Confirmation dialog shown before a pending item is submitted or deleted; on the positive button
 * it calls back into the PendingAdapter that opened it. One of the two static factories builds it
 * and fills the message, button label and mode through chained private setters, and the adapter
 * then shows it. The mode picks uploadPending or deletePending. All of this state lives only in
 * fields, not in fragment arguments, which is why onCreate closes a recreated instance.
 */
package in.lansavik.android.base.offline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import in.lansavik.android.base.StringIds;

public class ConfirmDialogFragment extends DialogFragment {

	/**
	 * Holds SUBMIT or DELETE; any other value makes the positive button do nothing.
	 */
	int mode;
	PendingAdapter listener;
	private String message;
	private String positiveLabel;
	public static final int SUBMIT = 0;
	public static final int DELETE = 1;

	public static ConfirmDialogFragment createSubmitDialog(Context context,
			PendingAdapter listener) {
		// Strings are resolved here with the caller's context, so the dialog needs no context of
		// its own until onCreateDialog.
		return new ConfirmDialogFragment()
				.setListener(listener)
				.setMessage(context.getString(StringIds.confirm_submit))
				.setPositiveLabel(context.getString(StringIds.submit))
				.setMode(SUBMIT);
	}

	public static ConfirmDialogFragment createDeleteDialog(Context context,
			PendingAdapter listener) {
		return new ConfirmDialogFragment()
				.setListener(listener)
				.setMessage(context.getString(StringIds.confirm_delete))
				.setPositiveLabel(context.getString(StringIds.delete))
				.setMode(DELETE);
	}

	private ConfirmDialogFragment setListener(PendingAdapter listener) {
		this.listener = listener;
		return this;
	}

	private ConfirmDialogFragment setMessage(String message) {
		this.message = message;
		return this;
	}

	private ConfirmDialogFragment setPositiveLabel(String positiveLabel) {
		this.positiveLabel = positiveLabel;
		return this;
	}

	private ConfirmDialogFragment setMode(int mode) {
		this.mode = mode;
		return this;
	}

	/**
	 * Recreated by the framework (after a rotation, say), the dialog has lost its adapter and the
	 * row it asked about, so it closes; the user taps the row's button again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (listener == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
				.setPositiveButton(positiveLabel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (mode == SUBMIT) {
									listener.uploadPending();
								} else if (mode == DELETE) {
									listener.deletePending();
								}
							}
						})
				.setNegativeButton(StringIds.cancel,
						new DialogInterface.OnClickListener() {
							// Cancel needs no work here; the dialog closes by itself on either
							// button.
							public void onClick(DialogInterface dialog, int id) {
								// Do nothing
							}
						});
		return builder.create();
	}
}
