/*
 * Turns a tap on a push notification, or on one of its buttons, into an effect. performAction
 * takes the body action (index -1) or a button index and builds an intent for maps, the dialer,
 * the browser or an app screen, then starts it. For remind it calls the server and cancels the
 * shown notification instead. Every intent except the main-screen one sets FLAG_ACTIVITY_NEW_TASK,
 * since these are started from a service context. When the dismiss flag is set, the matching track
 * URL is requested after the action runs.
 */
package in.lansavik.android.base.pushnotification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.DrawableResources;
import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.hotspots.HotspotDetailsActivity;
import in.lansavik.android.base.lead.LeadDetailsActivity;
import in.lansavik.android.base.lead.UpdateLeadStateActivity;
import in.lansavik.android.base.lead.UpdateMeetingActivity;
import in.lansavik.android.base.model.ActionButtonParams;
import in.lansavik.android.base.model.ActionButtons;
import in.lansavik.android.base.model.Lead;
import in.lansavik.android.base.model.LeadCallStatus;
import in.lansavik.android.base.model.PushNotification;
import in.lansavik.android.base.network.NetworkManager;

public class PushNotificationActions {
    private static Intent geoIntent(Context context, String lat, String lng) {
        String geoUrl = "geo:" + lat + "," + lng;
        // For example, lat 12.9 and lng 77.6 give geo:12.9,77.6?q=12.9%2C77.6, with the point
        // repeated as an encoded query.
        Uri link = Uri.parse(geoUrl + "?q=" + Uri.encode(lat + "," + lng));
        Intent intent = new Intent("android.intent.action.VIEW", link);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static Intent dialIntent(Context context, String leadCode, String phone) {
        // The number is saved as the lead's call status before the dialer opens, so it is recorded
        // even if no call is placed.
        recordCallStatus(context, leadCode, phone);
        String formattedPhone = phone;
        // The scheme is added only when missing: "12345" becomes "tel:12345", while "tel:12345" is
        // used as is. ACTION_DIAL fills in the dialer and does not place the call.
        if (!phone.startsWith("tel:")) {
            formattedPhone = "tel:" + phone;
        }
        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(formattedPhone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static void recordCallStatus(Context context, String leadCode, String phone) {
        LeadCallStatus leadCallStatus = new LeadCallStatus(leadCode);
        leadCallStatus.addNumber(phone);
        BasePreferences.setLeadCallStatus(context, leadCallStatus);
    }

    private static Intent updateLeadStateIntent(Context context, ActionButtonParams actionButtonParams) {
        Intent intent = new Intent(context, UpdateLeadStateActivity.class);
        // The whole params object travels as JSON under input, and the next state is also passed
        // on its own.
        intent.putExtra("input", JsonMapper.getInstance().toJson(actionButtonParams));
        intent.putExtra("next-state", actionButtonParams.getNextState());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static Intent updateMeetingIntent(Context context, ActionButtonParams actionButtonParams) {
        Intent intent = new Intent(context, UpdateMeetingActivity.class);
        // Only the lead code and last update type are copied into the Lead sent to the meeting
        // screen.
        Lead lead = new Lead();
        lead.setCode(actionButtonParams.getCode());
        lead.setLastUpdateType(actionButtonParams.getLastUpdateType());
        intent.putExtra("input", JsonMapper.getInstance().toJson(lead));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static Intent browserIntent(String urlString) {
        Intent browserIntent = new Intent();
        browserIntent.setAction("android.intent.action.VIEW");
        browserIntent.setData(Uri.parse(urlString));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return browserIntent;
    }

    private static void trackAndDismiss(Context context, String url, int id) {
        // Fires a GET to the base URL plus the relative path, then removes the shown notification
        // whose notify id matches.
        NetworkManager.httpGet(context.getApplicationContext(), BasePreferences.getBaseUrl(context) + url);
        cancelNotification(context, id);
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService("notification")).cancel(id);
    }

    private static Intent createActionIntent(Context context, ActionButtonParams actionButtonParams) {
        Intent intent = null;
        String activity = actionButtonParams.getActivity();
        // Maps the params' activity name to a screen. Any other name leaves the intent null, and
        // performAction then starts nothing.
        if (activity.equals("leads")) {
            intent = new Intent(context, LeadDetailsActivity.class);
            intent.putExtra("code", actionButtonParams.getCode());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (activity.equals("hotspots")) {
            intent = new Intent(context, HotspotDetailsActivity.class);
            intent.putExtra("code", actionButtonParams.getCode());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (activity.equals("main")) {
            // Reopens the app's launcher screen, clearing its existing task, and passes the code
            // as the menu entry to select.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("selected_menu", actionButtonParams.getCode());
        } else if (activity.equals("browser")) {
            intent = browserIntent(actionButtonParams.getUrl());
        }
        return intent;
    }

    public static void performAction(Context context, PushNotification pushNotification, int which, boolean dismiss) {
        Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // Closing system dialogs collapses the notification shade so the started screen can be
        // seen.
        context.sendBroadcast(closeDialog);
        if (which == -1) {
            // A notification without params opens nothing.
            Intent intent = pushNotification.getParams() == null ? null : createActionIntent(context, pushNotification.getParams());
            if (intent != null) {
                context.startActivity(intent);
                if (dismiss) {
                    trackUrl(context, pushNotification.getTrackUrl());
                }
            }
        } else {
            ActionButtons[] actionButtons = pushNotification.getButtons();
            // A button index past the end, or a notification without buttons, does nothing.
            if (actionButtons != null && which < actionButtons.length) {
                ActionButtons actionButton = actionButtons[which];
                String action = actionButton.getCode();
                Intent actionIntent = null;
                if (action.equals("directions")) {
                    actionIntent = geoIntent(context, actionButton.getParams().getLatitude(), actionButton.getParams().getLongitude());
                } else if (action.equals("call")) {
                    actionIntent = dialIntent(context, actionButton.getParams().getCode(), actionButton.getParams().getPhone());
                } else if (action.equals("update-state")) {
                    actionIntent = updateLeadStateIntent(context, actionButton.getParams());
                } else if (action.equals("reschedule")) {
                    actionIntent = updateMeetingIntent(context, actionButton.getParams());
                } else if (action.equals("browser")) {
                    actionIntent = browserIntent(actionButton.getParams().getUrl());
                } else if (action.equals("remind")) {
                    // Remind starts no activity: it calls the params URL and cancels the
                    // notification. actionIntent stays null, so the tracking block below does not
                    // run a second time.
                    trackAndDismiss(context, actionButton.getParams().getUrl(), pushNotification.getId());
                    if (dismiss) {
                        trackUrl(context, actionButton.getTrackUrl());
                    }
                } else if (action.equals("view-details")) {
                    // View-details uses the same screen mapping as tapping the notification body.
                    actionIntent = createActionIntent(context, actionButton.getParams());
                }
                // Unknown codes also leave the intent null, so nothing starts and nothing is
                // tracked.
                if (actionIntent != null) {
                    context.startActivity(actionIntent);
                    if (dismiss) {
                        trackUrl(context, actionButton.getTrackUrl());
                    }
                }
            }
        }
    }

    private static void trackUrl(Context context, String url) {
        // Nothing is tracked without a track URL.
        if (url == null) {
            return;
        }
        // The relative track URL is appended to the configured base URL, as in trackAndDismiss.
        Log.e("NotificatioUtil", "track Url: " + BasePreferences.getBaseUrl(context) + url);
        NetworkManager.httpGet(context.getApplicationContext(), BasePreferences.getBaseUrl(context) + url);
    }

    public static int getActionIcon(String action) {
        // Any code without a match gets the error-outline icon.
        return action.equals("directions") ? DrawableResources.ic_map_white_24dp : 
            (action.equals("call") ? DrawableResources.ic_call_white_24dp : 
            (action.equals("update-state") ? DrawableResources.ic_sync_white_24dp :
            (action.equals("view-details") ? DrawableResources.ic_info_outline_white_24dp : 
            (action.equals("reschedule") ? DrawableResources.ic_event_white_24dp : 
            (action.equals("remind") ? DrawableResources.ic_snooze_white_24dp : 
            (action.equals("browser") ? DrawableResources.ic_open_in_browser_white_24dp : DrawableResources.ic_error_outline_white_24dp))))));
    }
}
