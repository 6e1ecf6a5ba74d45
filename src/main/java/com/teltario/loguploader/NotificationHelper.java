/*
 * Builds and posts the app's status bar notifications for log upload progress and results. Two ids
 * are used. NOTIFICATION_ID (1) holds the progress notification, which createNotification posts,
 * progressUpdate refreshes and completed removes. The fixed id 1001 is shared by the result, empty
 * and pack-fail notifications and by cancelResultNotification, so each of those replaces or clears
 * the previous one. progressUpdate needs createNotification to have run first, because it reuses
 * the stored manager, notification, title and PendingIntent. processingNotification only builds an
 * ongoing notification and returns it, leaving the caller to post it.
 */
package com.teltario.loguploader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationHelper {
    private int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private PendingIntent mContentIntent;
    private Context mContext;
    /**
     * The title is kept so that progressUpdate can repost with the same title and change only the
     * text.
     */
    private CharSequence mContentTitle;

    public NotificationHelper(Context context) {
        mContext = context;
    }

    public void createNotification(String fileNum, String fileTotal) {
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Set the icon, scrolling text and timestamp
        int icon = android.R.drawable.stat_sys_upload;
        CharSequence tickerText = mContext.getString(R.string.download_ticker);
        // For example, fileNum "2" and fileTotal "5" give "<download_ticker text> (2/5)".
        tickerText = tickerText + " (" + fileNum + "/" + fileTotal + ")";
        long when = System.currentTimeMillis();

        mNotification = new Notification(icon, tickerText, when);
        mContentTitle = tickerText;
        CharSequence contentText = "";

        // PendingIntent with an empty intent attached to the notification
        Intent notificationIntent = new Intent();
        // The request code is 0 and the flags are 0, wrapping an intent with no target.
        mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

        // Set the info for the views that show in the notification panel.
        mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);

        // Ongoing notification that alerts only once
        mNotification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;
        // Send the notification
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    public void progressUpdate(int percentageComplete) {
        // Build Text String
        CharSequence percent = percentageComplete + "% completed";
        mNotification.setLatestEventInfo(mContext, mContentTitle, percent, mContentIntent);
        // Send the notification
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    public void completed() {
        // Remove the notification from the status bar
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * isNeedToRetry chooses the title, the text and what tapping the notification does.
     */
    public void createResultNotification(Boolean isNeedToRetry) {
        String title;
        String content;

        if (isNeedToRetry) {
            title = mContext.getString(R.string.manual_upload_fail);
        } else {
            title = mContext.getString(R.string.manual_upload_success);
        }
        if (isNeedToRetry) {
            content = mContext.getString(R.string.manual_upload_fail_description);
        } else {
            content = mContext.getString(R.string.manual_upload_success_description);
        }

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(mContext);
        Intent intent;
        if (isNeedToRetry) {
            // On failure, tapping starts LogUploaderService with the action "re-upload".
            // setOngoing keeps the notification from being swiped away, and auto-cancel removes it
            // on tap.
            intent = new Intent(mContext, LogUploaderService.class);
            intent.setAction("re-upload");
            builder.setOngoing(true);
        } else {
            intent = new Intent();
        }
        // FLAG_UPDATE_CURRENT keeps any existing matching PendingIntent and replaces its extras
        // with this intent's.
        PendingIntent pi = PendingIntent.getService(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(R.drawable.notice_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(getBigText(title, content))
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pi);
        mNotification = builder.build();
        // Send the notification
        mNotificationManager.notify(1001, mNotification);

    }

    /**
     * Reuses id 1001, so it replaces any result or pack-fail notification being shown.
     */
    public void createEmptyNotification() {
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(mContext.getString(R.string.download_ticker))
                .setContentText("")
                .setWhen(System.currentTimeMillis());
        mNotificationManager.notify(1001, builder.build());
    }

    public void createPackFailNotification() {
        String title;
        String content;
        title = mContext.getString(R.string.manual_packlogs_fail);
        content = mContext.getString(R.string.manual_packlogs_fail_description);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(mContext);
        // Tapping it triggers an empty intent, and auto-cancel then removes it.
        PendingIntent pi = PendingIntent.getService(mContext, 0,
                new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(R.drawable.notice_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(getBigText(title, content))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pi);
        // Send the notification

        mNotificationManager.notify(1001, builder.build());
    }

    /**
     * The notification is built but not posted here, so the caller decides how to show it.
     */
    public Notification processingNotification() {
        String title = mContext.getString(R.string.manual_processing);
        String content = mContext.getString(R.string.manual_processing_description);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setSmallIcon(R.drawable.notice_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(getBigText(title, content))
                .setOngoing(true)
                .setWhen(System.currentTimeMillis());
        return builder.build();
    }

    /**
     * The big-text style shows the full content when the notification is expanded, instead of a
     * single truncated line.
     */
    private Notification.BigTextStyle getBigText(String title, String content) {
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(content);
        return bigTextStyle;
    }

    /**
     * Clears whichever id-1001 notification is showing, whether result, empty or pack-fail. The
     * progress notification is left alone.
     */
    public void cancelResultNotification() {
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1001);
    }
}
