/*
 * Acts on each push payload by its type. Types 1 and 2 build and post a system notification, type
 * 3 logs the user out, type 4 refreshes location tracking, and type 0 or any other value is
 * ignored. The notification body and each action button get their own PendingIntent into
 * PushNotificationHandlerService. Their request codes are derived from the notification id so they
 * do not replace each other. Posting adds the default sound, vibration and lights.
 */
package in.lansavik.android.base.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import in.lansavik.android.base.location.BaseLocationService;
import in.lansavik.android.base.location.VymoContinuousLocationClient;
import in.lansavik.android.base.model.ActionButtons;
import in.lansavik.android.base.model.PushNotification;
import in.lansavik.android.base.network.NetworkManager;
import in.lansavik.android.base.util.Util;

public class PushNotificationDispatcher {

    public PushNotificationDispatcher() {
    }

    public static void dispatch(Context context, Bundle data) {
        // The payload bundle is read into the model. Its id is reused as the notify id, so a later
        // push with the same id replaces the one already shown.
        PushNotification notification = new PushNotification(data);
        int id = notification.getId();
        String type = notification.getType();
        boolean alwaysShow = notification.isAlwaysShow();
        if (!type.equals("0")) {
            if (type.equals("1")) {
                showNotification(context, id, alwaysShow, buildNotification(context, notification));
            } else if (type.equals("2")) {
                showNotification(context, id, alwaysShow, buildNotification(context, notification));
            } else if (type.equals("3")) {
                NetworkManager.getInstance().logout(context.getApplicationContext(), true, true, "push_notification");
            } else if (type.equals("4")) {
                VymoContinuousLocationClient.refreshTracking(context, BaseLocationService.class);
            }
        }
    }

    private static Notification buildNotification(Context context, PushNotification pushNotification) {
        NotificationCompat.Builder notificationBuilder = (new NotificationCompat.Builder(context))
                .setSmallIcon(Util.getAppLauncherIcon(context.getApplicationContext()))
                .setAutoCancel(pushNotification.isCancelable())
                .setContentTitle(pushNotification.getTitle())
                .setContentText(pushNotification.getMsg())
                .setStyle(
                        (new NotificationCompat.BigTextStyle())
                                .bigText(pushNotification.getMsg())
                );
        int id = pushNotification.getId();
        // Body taps use index -1 and request code id, with dismiss on. Buttons use id + index + 1,
        // so for id 100 with three buttons the codes are 100, 101, 102 and 103.
        PendingIntent pendingIntent = PushNotificationHandlerService.createPendingIntent(context, pushNotification, -1, true, id);
        notificationBuilder.setContentIntent(pendingIntent);
        addActionButtons(context, pushNotification, notificationBuilder);
        return notificationBuilder.build();
    }

    private static void addActionButtons(Context context, PushNotification pushNotification, NotificationCompat.Builder builder) {
        ActionButtons[] buttons = pushNotification.getButtons();
        if (buttons != null && buttons.length > 0) {
            int id = pushNotification.getId();
            int index = 0;
            int buttonCount = buttons.length;

            // Every button is added in payload order, remind included. Index and position advance
            // together, so button i here is button i in performAction.
            for (int position = 0; position < buttonCount; ++position) {
                ActionButtons button = buttons[position];
                int icon = PushNotificationActions.getActionIcon(button.getCode());
                PendingIntent intent = PushNotificationHandlerService.createPendingIntent(context, pushNotification, index, true, id + index + 1);
                builder.addAction(icon, button.getText(), intent);
                ++index;
            }
        }

    }

    private static void showNotification(Context context, int id, boolean alwaysShow, Notification notification) {
        // Sound, vibration and lights are added to the defaults of every posted notification.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        if (alwaysShow) {
            // Ongoing and no-clear, so the notification cannot be swiped or cleared away.
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        notificationManager.notify(id, notification);
    }
}
