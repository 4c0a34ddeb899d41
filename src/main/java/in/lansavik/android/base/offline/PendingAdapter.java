/*
 * List adapter for pending offline submissions that runs a confirm-then-act flow for each row. A
 * row's submit or delete button stores the row view and item in rowView and pendingItem, then
 * opens a ConfirmDialogFragment. The dialog's positive button calls uploadPending, which posts the
 * item's stored body to its stored URL, or deletePending, which removes the item's cache file and
 * its row. Upload results come back through the JsonTaskListener callbacks. uploadTask stays
 * non-null from the start of an upload until onTaskEnd, and while it is set no other action can
 * start.
 */
package in.lansavik.android.base.offline;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.adapter.FilterableListAdapter;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.Pending;
import in.lansavik.android.base.network.JsonHttpTask;
import in.lansavik.android.base.network.JsonHttpTask.Method;
import in.lansavik.android.base.network.JsonTaskListener;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.addform.Util;

import java.io.File;
import java.util.List;

public class PendingAdapter extends FilterableListAdapter<Pending> implements JsonTaskListener<BaseResponse> {

	private Context context;
	/**
	 * Row whose loading indicator tracks the upload; it is set only when a confirm dialog is
	 * opened.
	 */
	private View rowView;
	private boolean finishOnEmpty;
	private JsonHttpTask<BaseResponse> uploadTask;
	/**
	 * Item the latest confirm dialog refers to; the dialog callbacks, the upload result handlers
	 * and deletePending all read it.
	 */
	private Pending pendingItem;

	@Override
	public Context getActivity() {
		return getHostActivity();
	}

	@Override
	public void onSuccess(BaseResponse response) {
		onUploadResult(response);
	}

	public PendingAdapter(Context context, List<Pending> objects,
                          boolean finishOnEmpty) {
		super(context, objects);
		this.context = context;
		this.finishOnEmpty = finishOnEmpty;
	}

	@Override
	protected int getLayoutId() {
		return LayoutResources.pending_activity_row;
	}

	public void bindView(final View view, final Pending pending) {
		((TextView) view.findViewById(IdResources.date)).setText(pending
				.getDate());
		((TextView) view.findViewById(IdResources.name)).setText(pending
				.getName());
		((TextView) view.findViewById(IdResources.description))
				.setText(pending.getDescription());

		((ImageButton) view.findViewById(IdResources.submit))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						submit(view, pending);
					}
				});

		((ImageButton) view.findViewById(IdResources.delete))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						confirmDelete(view, pending);
					}
				});
	}

	private void showLoading() {
		if (rowView != null) {
			rowView.findViewById(IdResources.loading).setVisibility(View.VISIBLE);
		}
	}

	private void hideLoading() {
		if (rowView != null) {
			rowView.findViewById(IdResources.loading).setVisibility(View.GONE);
		}
	}

	/**
	 * While an upload runs, a new submit or delete is refused with a toast, so rowView and
	 * pendingItem cannot change under the running task.
	 */
	final void submit(View view, final Pending pending) {
		if (uploadTask != null) {
			Toast.makeText(getContext(), StringIds.error_progress, Toast.LENGTH_SHORT)
					.show();
		} else {
			rowView = view;
			pendingItem = pending;
			ConfirmDialogFragment
					.createSubmitDialog(getContext(), this)
					.show(getHostActivity().getFragmentManager(),
							"ConfirmationDialog");
		}
	}

	/**
	 * Called from the dialog; the loading indicator is shown only after the task has been started.
	 */
	public void uploadPending() {
		if (pendingItem != null) {
			uploadTask = new JsonHttpTask<BaseResponse>(BaseResponse.class,
					this, Method.POST, pendingItem.getUrl(),
					pendingItem.getBody());
			uploadTask.execute();
			showLoading();
		}
	}

	final void confirmDelete(View view, final Pending pending) {
		if (uploadTask != null) {
			Toast.makeText(getContext(), StringIds.error_progress, Toast.LENGTH_SHORT)
					.show();
		} else {
			rowView = view;
			pendingItem = pending;
			ConfirmDialogFragment
					.createDeleteDialog(getContext(), this)
					.show(getHostActivity().getFragmentManager(),
							"ConfirmationDialog");
		}
	}

	/**
	 * Logs a delete event, then removes the file named by the item's filename from the pending
	 * cache directory and drops the row. A successful upload also ends here, so that path logs a
	 * delete event as well.
	 */
	public void deletePending() {
		if (pendingItem != null) {
			EventManager.start(context, "pending_activity")
					.addData("name", pendingItem.getName())
					.addData("operation", "delete").record();
			String uniqueId = pendingItem.getFilename();
			File dir = new File(getContext().getCacheDir(),
					"pending");
			File file = new File(dir, uniqueId);
			file.delete();
			removeItem(pendingItem);
		}
	}

	/**
	 * Removing the last row closes the host when finishOnEmpty is set; otherwise
	 * notifyDataSetInvalidated reports the now-empty data as gone rather than merely changed.
	 */
	private void removeItem(Pending pending) {
		getItems().remove(pending);
		if (getItems().size() > 0) {
			notifyDataSetChanged();
		} else if (finishOnEmpty) {
			getHostActivity().finish();
		} else {
			notifyDataSetInvalidated();
		}
	}

	public Activity getHostActivity() {
		return (Activity) getContext();
	}

	/**
	 * A response without an error counts as success: it logs, tells the user, sets RESULT_OK on
	 * the host and starts the referral flow, then deletes the item's file and row. A response
	 * error is only shown, and the file stays for another try.
	 */
	public void onUploadResult(BaseResponse response) {
		hideLoading();
		if (response.getError() == null) {
			EventManager
					.start(context, "pending_activity")
					.addData("name", pendingItem.getName())
					.addData("operation", "success").record();
			Toast.makeText(getContext(), StringIds.add_success, Toast.LENGTH_LONG)
					.show();
			getHostActivity().setResult(Activity.RESULT_OK);
			Util.startReferral(context);
			// This deletes the line item in the adapter.
			deletePending();
		} else {
			Toast.makeText(getContext(), response.getError(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On failure the item and its file are kept; only the loading indicator is hidden and the
	 * message shown.
	 */
	@Override
	public void onFailure(String message) {
		EventManager.start(context, "pending_activity")
				.addData("name", pendingItem.getName())
				.addData("operation", "failed").record();
		hideLoading();
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onTaskEnd() {
		uploadTask = null;
	}

	/**
	 * The listener is detached before cancelling, so the task has no adapter left to report to.
	 */
	public void cancelUpload() {
		if (uploadTask != null) {
			uploadTask.setListener(null);
			uploadTask.cancel(true);
		}
	}
}
