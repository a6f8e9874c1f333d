/*
 * Checks the notification settings screen: one box at a time, with the choice kept after going
 * back. It also checks that the hourly alarm set at app start posts nothing under NEVER. Under
 * ALL_DAY it posts one notification of the newer deals and moves the timestamp. Tapping the
 * notification opens the new list and clears notifications. isAllowedHour is checked for every
 * setting at every hour.
 */
package dk.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import dk.lorlelia.app.model.PersistencyManager;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.controllers.MainActivity;
import dk.lorlelia.app.presentation.controllers.NewListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationsTest extends AppTestBase {
    /**
     * The boxes are listed so that index i belongs to the setting with value i. assertChecked
     * relies on NEVER to ALL_DAY being 0 to 3.
     */
    private static final int[] BOXES = {R.id.notification_never, R.id.notification_morning,
            R.id.notification_during_daytime, R.id.notification_all_day};

    @Test
    public void oneSettingIsCheckedAtATimeAndShownAgain() {
        MainActivity activity = launch();
        pressMenuButton(activity, R.id.notificationsbutton);
        // With nothing stored, MORNING_AND_EVENING is the default.
        assertChecked(activity, ServiceBroker.MORNING_AND_EVENING);
        click(activity.findViewById(R.id.notification_all_day));
        assertChecked(activity, ServiceBroker.ALL_DAY);
        assertEquals(ServiceBroker.ALL_DAY, ServiceBroker.getInstance().getNotificationSetting());

        activity.onBackPressed();
        idle();
        pressMenuButton(activity, R.id.notificationsbutton);
        assertChecked(activity, ServiceBroker.ALL_DAY);
    }

    @Test
    public void theHourlyAlarmNotifiesOfNewDealsWhenTheSettingAllowsAndItsTapShowsNew() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // This is the alarm that scheduleChecks set when the application started.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The last notification came between the third and the second newest deals that meet the criteria
        PersistencyManager.getInstance().setNewestNotificationTimestamp(1764000000000L);

        ServiceBroker.getInstance().setNotificationSetting(ServiceBroker.NEVER);
        // Under NEVER nothing is sent, so the looper is simply run twenty times before checking
        // that no notification was posted.
        alarm.operation.send();
        for (int i = 0; i < 20; i++) {
            idle();
        }
        assertEquals(0, notifications.size());

        ServiceBroker.getInstance().setNotificationSetting(ServiceBroker.ALL_DAY);
        // ALL_DAY allows any hour, so the result does not depend on the clock when the test runs.
        alarm.operation.send();
        waitFor(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        // The two deals newer than the stored timestamp are counted, and the newest of them
        // supplies the street.
        assertEquals("2 new deals, among them Søndergade 10", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(PersistencyManager.getInstance().getNewestNotificationTimestamp() > 1764000000000L);
        // The receiver held the broadcast open until the server had answered
        BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().stream().map(wrapper -> wrapper.broadcastReceiver)
                .filter(registered -> registered instanceof NotificationManager).findFirst().get();
        // wentAsync shows that goAsync was called. The done future shows that finish was then
        // called from the callback.
        assertTrue(shadowOf(receiver).wentAsync());
        assertTrue(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());

        // The saved intent is launched as the tap would launch it.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = launch(tapped);
        assertTrue(shownFragment(activity) instanceof NewListFragment);
        listWith(activity, 31);
        // Showing the new list clears the posted notification.
        assertEquals(0, notifications.size());
    }

    @Test
    public void settingsAllowTheirHoursOnly() {
        // All 24 hours are checked for each of the four settings.
        for (int hour = 0; hour < 24; hour++) {
            assertFalse(NotificationManager.isAllowedHour(ServiceBroker.NEVER, hour));
            assertEquals(hour == 8 || hour == 18, NotificationManager.isAllowedHour(ServiceBroker.MORNING_AND_EVENING, hour));
            assertEquals(hour >= 8 && hour <= 20, NotificationManager.isAllowedHour(ServiceBroker.DURING_DAYTIME, hour));
            assertTrue(NotificationManager.isAllowedHour(ServiceBroker.ALL_DAY, hour));
        }
    }

    private static void assertChecked(MainActivity activity, int setting) {
        for (int i = 0; i < BOXES.length; i++) {
            assertEquals(i == setting, ((CheckBox) activity.findViewById(BOXES[i])).isChecked());
        }
    }
}
