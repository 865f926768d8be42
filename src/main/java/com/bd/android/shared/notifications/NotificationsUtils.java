/*
 * Builds, but does not post, the notification for a foreground service. The channel id, title and
 * text come from string resources, and the title's {company_name} placeholder is filled in.
 * Tapping the notification reopens the app's launcher activity when there is one. The caller gets
 * the builder back and can still change it before showing the notification.
 */
package com.bd.android.shared.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bd.android.shared.R;
import com.lantavia.scanner.ResourceIds;

/**
 * Builds the notification shown while a foreground service is running.
 */

@SuppressWarnings("unused")
public final class NotificationsUtils {

    public static final class CHANNELS {
    }

    /**
     * The color argument is a color resource id, not an ARGB value; passing 0 keeps the builder's
     * default accent color.
     */
    public static NotificationCompat.Builder createForegroundNotification(Context context, int color) {
        NotificationCompat.Builder fNotifBuilder  = new NotificationCompat.Builder(context, context.getString(ResourceIds.FGND_SERVICES_ID));
        String notificationFgTitle = context.getString(ResourceIds.notification_fg_service_title);
        String notificationFgContent = context.getString(ResourceIds.notification_fg_service_content);

        // The launch intent can be null; the notification then opens nothing. CLEAR_TOP with
        // SINGLE_TOP brings an existing activity to the front instead of stacking another copy.
        Intent backIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (backIntent != null)
            backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
        // only refresh its extras.
        PendingIntent backPI = backIntent == null ? null : PendingIntent.getActivity(context,0,backIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Only the title has the placeholder replaced; the content text is used as it is for both
        // the short view and the big-text view.
        fNotifBuilder.setContentTitle(notificationFgTitle.replace("{company_name}", context.getString(ResourceIds.company_name)));
        fNotifBuilder.setContentText(notificationFgContent);
        fNotifBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationFgContent);
        fNotifBuilder.setStyle(bigTextStyle);
        fNotifBuilder.setSmallIcon(R.drawable.notification_app_logo);
        fNotifBuilder.setOngoing(false);
        fNotifBuilder.setContentIntent(backPI);
        fNotifBuilder.setGroup("GroupWithoutSummaryTrick");
        fNotifBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        if(color != 0){
            // This resource flag can turn tinting off even when a color is passed.
            boolean isColorized = context.getResources().getBoolean(R.bool.IS_NOTIF_COLORIZED);
            if(isColorized){
                fNotifBuilder.setColor(ContextCompat.getColor(context, color));
            }
        }
        return fNotifBuilder;
    }
}
