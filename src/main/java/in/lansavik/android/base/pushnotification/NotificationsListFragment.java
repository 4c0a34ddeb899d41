/*
 * Shows the server's list of past push notifications as a list screen. The base list fragment
 * fetches the notifications URL, parseResponse turns the JSON into PushNotifications, and
 * handleResponse builds an adapter whose rows show date, title, message and up to three action
 * buttons. The activity title carries the number of rows shown and is refreshed whenever the
 * adapter's data changes. Tapping a row or a button starts PushNotificationHandlerService, which
 * runs the same actions as the system notification but with tracking off.
 */
package in.lansavik.android.base.pushnotification;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.IdResources;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.StringIds;
import in.lansavik.android.base.adapter.FilterableListAdapter;
import in.lansavik.android.base.fragment.BaseListFragment;
import in.lansavik.android.base.model.ActionButtons;
import in.lansavik.android.base.model.BaseResponse;
import in.lansavik.android.base.model.FilterItem;
import in.lansavik.android.base.model.PushNotification;
import in.lansavik.android.base.model.PushNotifications;
import in.lansavik.android.base.util.BaseUrls;
import in.lansavik.android.base.util.Util;

import java.util.Date;
import java.util.List;

public class NotificationsListFragment extends BaseListFragment implements View.OnClickListener {
	
	@Override
	protected void handleResponse(BaseResponse response) {
		showNotifications((PushNotifications) response);
	}

	@Override
	protected BaseResponse parseResponse(String response) {
		return parseNotifications(response);
	}

	@Override
	protected String getPageName() {
		return "NotificationsListFragment";
	}

	@Override
	protected boolean isSearchable() {
		return false;
	}

	@Override
	protected List<FilterItem> getFilterItems() {
		// Relies on getResponse holding the PushNotifications object produced by parseResponse.
		return ((PushNotifications) getResponse()).getFilterList();
	}
	
	@Override
	protected String getTitle(){
		// A custom text in the strings map wins over the bundled resource. updateTitle fills the
		// same custom text with the row count.
		return strings != null && strings.containsKey("notifications_list_fragment")? strings.get("notifications_list_fragment") : getResources().getString(StringIds.notifications);
	}

	@Override
	protected void setupView(View view, Bundle savedInstanceState) {
		// Shows a count of zero until the response arrives and showNotifications updates the
		// title.
		updateTitle(0);
	}

	@Override
	protected String getUrl() {
		return BaseUrls.getNotificationsUrl(getActivity());
	}

	@Override
	protected Class<PushNotifications> getModelClass() {
		return PushNotifications.class;
	}
	
	/** Parses web response for notifications */
	protected PushNotifications parseNotifications(String response) {
		return JsonMapper.getInstance().fromJson(response, PushNotifications.class);
	}


	/** Show the results */
	protected void showNotifications(PushNotifications notifications) {
		
		// Loading is hidden whether or not results came back. A null response or a null result
		// list leaves the title at a count of zero.
		hideLoading();

		if (notifications != null && notifications.getResults() != null) {
			final List<PushNotification> results = notifications.getResults();


			/* Now create a simple list adapter and set it to display */
			FilterableListAdapter<PushNotification> adapter = new FilterableListAdapter<PushNotification>(getActivity(), results) {

				@Override
				public int getLayoutId() {
					return LayoutResources.notification_row;
				}

				@Override
				protected boolean matches(CharSequence charSequence, PushNotification notification) {
					// Case-insensitive substring match on title or message. For example, the query
					// "mEet" matches the title "Meeting at 5".
					return notification.getTitle().toUpperCase().contains(charSequence.toString().toUpperCase()) ||
							notification.getMsg().toUpperCase().contains(charSequence.toString().toUpperCase());
				}

				@Override
				protected void bindView(View row, PushNotification item) {

					// The id is read as seconds since the epoch and scaled to milliseconds, so
					// 1,500,000,000 becomes 1,500,000,000,000 ms. The long literal keeps the
					// product out of int range limits, which any id above 2,147,483 would exceed.
					Date date = new Date(item.getId() * 1000L);
					((TextView) row.findViewById(IdResources.date)).setText(Util.dateToContextualString(date.getTime()));
					((TextView) row.findViewById(IdResources.title)).setText(item.getTitle());
					((TextView) row.findViewById(IdResources.description)).setText(item.getMsg());

					ImageView[] actionIcons = new ImageView[3];

					actionIcons[0] = (ImageView) row.findViewById(IdResources.action_1);
					actionIcons[1] = (ImageView) row.findViewById(IdResources.action_2);
					actionIcons[2] = (ImageView) row.findViewById(IdResources.action_3);

					TextView[] actionTexts = new TextView[3];

					actionTexts[0] = (TextView) row.findViewById(IdResources.action_1_text);
					actionTexts[1] = (TextView) row.findViewById(IdResources.action_2_text);
					actionTexts[2] = (TextView) row.findViewById(IdResources.action_3_text);

					LinearLayout[] actionContainers = new LinearLayout[3];

					actionContainers[0] = (LinearLayout) row.findViewById(IdResources.action_1_container);
					actionContainers[1] = (LinearLayout) row.findViewById(IdResources.action_2_container);
					actionContainers[2] = (LinearLayout) row.findViewById(IdResources.action_3_container);

					// All slots are hidden on each bind, so a row shows only the slots that
					// bindActionButtons turns back on. Items with no buttons show none.
					actionContainers[0].setVisibility(View.GONE);
					actionContainers[1].setVisibility(View.GONE);
					actionContainers[2].setVisibility(View.GONE);

					if(item.getButtons()!=null && item.getButtons().length>0){
						bindActionButtons(actionContainers, actionIcons, actionTexts, item.getButtons(), item);
					}
				}
			};
			setListAdapter(adapter);

			// Keeps the title count in step with the adapter, for example after filtering changes
			// how many rows are visible.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					updateTitle(getListAdapter().getCount());
				}
			});

			updateTitle(getListAdapter().getCount());
		} else {
			updateTitle(0);
		}
	}

    private void updateTitle(int count){
    	if(strings != null && strings.containsKey("notifications_list_fragment")){
        	// For example, a custom text "Alerts (%d)" with 4 rows becomes "Alerts (4)".
        	String title = strings.get("notifications_list_fragment").replace("%d", Integer.toString(count));
        	getActivity().setTitle(title);
    	} else {
        	// Without a custom text, the count is formatted into the string resource's own
        	// placeholder.
        	getActivity().setTitle(getActivity().getResources().getString(StringIds.notifications_list_fragment, count));
    	}
    }

	/**
	 * Button i binds to slot i of the row's three slots; buttons past the third are not shown.
	 */
	final void bindActionButtons(LinearLayout[] actionContainers, ImageView[] actionIcons, TextView[] actionTexts,
			ActionButtons[] actionButtons, final PushNotification notification) {

		for (int i = 0; i < Math.min(notification.getButtons().length, actionContainers.length); i++) {
			String code = actionButtons[i].getCode();
			// The icon comes from getActionIcon, the same code-to-icon map the system notification
			// uses.
			int icon = PushNotificationActions.getActionIcon(code);
			actionIcons[i].setImageResource(icon);
			actionIcons[i].setColorFilter(Color.argb(255, 139, 145, 146));
			actionTexts[i].setText(actionButtons[i].getText());

			// Remind buttons are bound, but their slot stays hidden from the GONE reset. Snoozing
			// is therefore offered only from the system notification.
			if(!code.equals("remind")) {
				actionContainers[i].setVisibility(View.VISIBLE);
			}

			// The index is copied into a final local so the click listener can capture it. It
			// becomes which-button and selects the same button in performAction.
			final int finalIndex = i;
			actionContainers[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tracking is off for taps made inside this list.
					Intent intent = PushNotificationHandlerService.createIntent(getActivity(), notification, finalIndex, false);
					getActivity().startService(intent);
				}
			});
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {

		// Looks the item up in the filtered list so the position matches the visible row even
		// while a filter is applied.
		PushNotification notification = ((FilterableListAdapter<PushNotification>)getListAdapter()).getFilteredItems().get(position);

		// Index -1 runs the notification's own params action instead of a button's.
		Intent intent = PushNotificationHandlerService.createIntent(getActivity(), notification, -1, false);
		getActivity().startService(intent);
	}
}
