/*
 * Posts a notification when the server has deals newer than the last one notified. An hourly
 * alarm, set by scheduleChecks, wakes this receiver. onReceive reads the notification setting from
 * ServiceBroker and the current hour, and passes them to isAllowedHour. If the hour is allowed,
 * goAsync keeps the broadcast open while ServiceBroker fetches the diff. The callback then posts a
 * notification and moves the stored timestamp forward when there are updates, and finishes the
 * broadcast in every case. Tapping the notification opens MainActivity with the show-latest
 * intent, and cancelAllNotifications clears what was posted.
 */
package dk.lorlelia.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import dk.lorlelia.app.model.CallbackModel;
import dk.lorlelia.app.model.NotificationUpdate;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.controllers.MainActivity;

import java.util.Calendar;

/**
 * Woken every hour by an alarm: at the hours the notification setting allows, it asks the server for deals
 * newer than the last notification, and posts a notification of them.
 */
public class NotificationManager extends BroadcastReceiver {
    /**
     * On Android 8 and later every notification is posted to this channel, so the id must stay the
     * same for the channel and the builder.
     */
    private static final String CHANNEL_ID = "new_deals";
    /**
     * With one fixed id, each new notification replaces the one before it instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Sets the hourly alarm that wakes this receiver
     */
    public static void scheduleChecks(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and explicit intent are used on every call, so the PendingIntent
        // matches on each start and the repeating alarm is replaced rather than added.
        // FLAG_IMMUTABLE is required on recent Android versions.
        PendingIntent check = PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationManager.class), PendingIntent.FLAG_IMMUTABLE);
        // RTC does not wake a sleeping device, and the alarm is inexact, so the system may move
        // the firing time. The hour is checked when the alarm fires. For MORNING_AND_EVENING, a
        // check that drifts from 8:55 to 9:05 misses hour 8.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, check);
    }

    /**
     * Whether the notification setting allows notifying at this hour of the day (0 to 23)
     */
    public static boolean isAllowedHour(int setting, int hour) {
        // Any value not matched here, such as NEVER, falls to default and never allows a
        // notification. For DURING_DAYTIME, HOUR_OF_DAY is 20 at 20:59, so that time still passes,
        // and 21:00 does not.
        switch (setting) {
            case ServiceBroker.MORNING_AND_EVENING:
                return hour == 8 || hour == 18;
            case ServiceBroker.DURING_DAYTIME:
                return hour >= 8 && hour <= 20;
            case ServiceBroker.ALL_DAY:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Calendar uses the device's default time zone, so hours follow local time from 0 to 23.
        if (!isAllowedHour(ServiceBroker.getInstance().getNotificationSetting(), Calendar.getInstance().get(Calendar.HOUR_OF_DAY))) {
            return;
        }
        // The server answers after onReceive has returned: the broadcast is kept open until it has
        final PendingResult pendingResult = goAsync();
        ServiceBroker.getInstance().fetchDiffForNotification(new CallbackModel() {
            @Override
            public void success(Object result) {
                NotificationUpdate update = (NotificationUpdate) result;
                // With zero updates no notification is posted and the timestamp is kept, so the
                // next check asks again from the same point.
                if (update.updates > 0) {
                    notifyNewDeals(context, update);
                    // The timestamp moves only after a notification has been posted, so deals are
                    // not skipped when none was shown.
                    ServiceBroker.getInstance().updateNotificationTimestamp();
                }
                pendingResult.finish();
            }

            @Override
            public void failure(String message) {
                // On failure the timestamp is unchanged, so the next allowed hour covers the same
                // deals again.
                pendingResult.finish();
            }
        });
    }

    private static void notifyNewDeals(Context context, NotificationUpdate update) {
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating the channel on every notify
        // relies on a repeated create with the same id being harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel),
                    android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_UPDATE_CURRENT keeps the saved intent up to date with the one built now.
        PendingIntent showLatest = PendingIntent.getActivity(context, 0, MainActivity.getIntentShowLatest(context),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The text is filled with the update count and a street. Auto-cancel removes the
        // notification once it is tapped.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_new)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_text, update.updates, update.street))
                .setContentIntent(showLatest)
                .setAutoCancel(true)
                .build());
    }

    public static void cancelAllNotifications(Context context) {
        ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
