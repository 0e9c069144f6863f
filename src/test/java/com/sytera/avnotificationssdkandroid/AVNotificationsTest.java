package com.sytera.avnotificationssdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.util.Log;

import com.sytera.hospitalmanager.R;
import com.sytera.hospitalmanager.TestHost;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Schedules every kind of notification and fires its alarm through the shadow AlarmManager, so the
 * manifest's receiver builds what the user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class AVNotificationsTest {

    private Activity activity;
    private AVNotificationsManager manager;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void SetUp() {
        activity = TestHost.LaunchPlayer();
        manager = new AVNotificationsManager();
        manager.Create();
        // Every test posts to this channel.
        manager.CreateNotificationChannel("ward", "Ward", "News from the ward");
        alarmManager = activity.getSystemService(AlarmManager.class);
        notificationManager = activity.getSystemService(NotificationManager.class);
    }

    // Fires the next alarm the manager set: its broadcast reaches the manifest's receiver.
    private ScheduledAlarm FireNextAlarm() {
        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        shadowOf(alarmManager).fireAlarm(alarm);
        // The receiver's work is posted to the main looper, so it has to run before anything is
        // read.
        TestHost.Idle();
        return alarm;
    }

    private Notification Shown(int id) {
        return shadowOf(notificationManager).getNotification(id);
    }

    // The host's clock runs on a little between two readings.
    private static void AssertAbout(long expectedMillis, long actualMillis) {
        // Allows 500 ms between the test's clock reading and the manager's.
        assertTrue(expectedMillis + " ~ " + actualMillis, Math.abs(expectedMillis - actualMillis) < 500);
    }

    private static boolean ErrorLogged(String text) {
        return ShadowLog.getLogsForTag("AVNotifications/Native").stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains(text));
    }

    @Test
    public void ChannelsAreOfHighImportanceAndPublic() {
        manager.CreateNotificationChannels(new AVNotificationChannel[] { new AVNotificationChannel("offers", "Offers", "Special offers") });

        assertEquals("News from the ward", notificationManager.getNotificationChannel("ward").getDescription());
        assertEquals("Special offers", notificationManager.getNotificationChannel("offers").getDescription());
        for (String channelId : new String[] { "ward", "offers" }) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
        }
    }

    @Test
    public void BasicNotificationOpensTheAppWithItsIdOnce() {
        long now = System.currentTimeMillis();
        manager.ScheduleBasicNotification("ward", 7, "Hospital", "A patient is waiting", 30);

        ScheduledAlarm alarm = FireNextAlarm();
        // The delay is in seconds: 30 gives now + 30000 ms. The alarm is an exact RTC_WAKEUP with
        // no window.
        AssertAbout(now + 30000, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(0, alarm.getWindowLengthMs());
        Notification shown = Shown(7);
        assertEquals("ward", shown.getChannelId());
        assertEquals("Hospital", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A patient is waiting", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon_small, shown.getSmallIcon().getResId());

        // The user taps it: the game starts from its intent and asks which notification opened it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(UnityPlayerActivity.class, tap).setup();
        AVNotificationsManager opened = new AVNotificationsManager();
        opened.Create();
        // The id is returned only once. A second call gives -1.
        assertEquals(7, opened.FromNotification());
        assertEquals(-1, opened.FromNotification());
    }

    @Test
    public void RepeatingNotificationsRepeatByTheIntervalInDays() {
        manager.ScheduleBasicNotificationRepeating("ward", 3, "Ward", "Daily round", 60, 0.5);
        manager.ScheduleImageNotificationRepeating("ward", 4, "Ward", "Weekly report", 60, 2, "notification_icon_large");

        Set<Long> intervals = new HashSet<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            intervals.add(alarm.interval);
        // The interval is given in days: 0.5 day is 43,200,000 ms and 2 days is 172,800,000 ms.
        assertEquals(Set.of(43200000L, 172800000L), intervals);
        FireNextAlarm();
        FireNextAlarm();
        assertTrue(Shown(3) != null && Shown(4) != null);
        // Repeating alarms stay scheduled after they fire.
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void ImageNotificationShowsTheNamedDrawableAndNothingForAnUnknownName() {
        manager.ScheduleImageNotification("ward", 5, "Ward", "New wing", 0, "notification_icon_large");
        FireNextAlarm();
        Icon picture = Shown(5).extras.getParcelable(Notification.EXTRA_PICTURE_ICON, Icon.class);
        assertEquals(R.drawable.notification_icon_large, picture.getResId());

        // An unknown drawable name shows nothing and logs an error.
        manager.ScheduleImageNotification("ward", 6, "Ward", "New wing", 0, "no_such_image");
        FireNextAlarm();
        assertNull(Shown(6));
        assertTrue(ErrorLogged("Image resource cannot be found"));
    }

    @Test
    public void CountdownCountsDownThenTimesOutOrFollowsUp() {
        long now = System.currentTimeMillis();
        // Countdown of 120 s with timeout: the chronometer counts down to now + 120000, the
        // notification times out after 120000 ms, and no further alarm is set.
        manager.ScheduleCountdownNotification("ward", 8, "Surgery", "In progress", 0, 120, true, null);
        FireNextAlarm();
        Notification shown = Shown(8);
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        AssertAbout(now + 120000, shown.when);
        assertEquals(120000, shown.getTimeoutAfter());
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        // Without timeout, a second alarm at the end of the countdown replaces the text with the
        // follow-up.
        manager.ScheduleCountdownNotification("ward", 9, "Surgery", "In progress", 0, 60, false, "Surgery complete");
        FireNextAlarm();
        assertEquals(0, Shown(9).getTimeoutAfter());
        AssertAbout(now + 60000, FireNextAlarm().triggerAtTime);
        assertEquals("Surgery complete", Shown(9).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void StaticProgressShowsTheClampedPercentage() {
        // Progress is a fraction clamped to 0..1: 1.5 shows 100 and -0.3 shows 0.
        float[] progress = { 0.5f, 1.5f, -0.3f };
        int[] percent = { 50, 100, 0 };
        for (int i = 0; i < progress.length; i++) {
            manager.ScheduleStaticProgressNotification("ward", 10 + i, "Ward", "Building", 0, progress[i]);
            FireNextAlarm();
            Notification shown = Shown(10 + i);
            assertEquals(percent[i], shown.extras.getInt(Notification.EXTRA_PROGRESS));
            assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals(percent[i] + "%", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        }
    }

    @Test
    public void DynamicProgressShowsTheProgressSoFarAndRefreshesWithin10Seconds() {
        long now = System.currentTimeMillis();
        manager.ScheduleDynamicProgressNotification("ward", 20, "Research", "Researching", 0, 25.0, false, "Research complete");
        FireNextAlarm();
        assertEquals(0, Shown(20).extras.getInt(Notification.EXTRA_PROGRESS));
        // While the end is far off, the notification refreshes 10 s later.
        AssertAbout(now + 10000, shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);

        // 492 of 500 seconds have passed: 98.4 %, and each percent takes 5 seconds, so a slow machine still reads 98
        manager.ScheduleDynamicProgressNotification("ward", 20, "Research", "Researching", 0, now - 492000, now + 8000, false, "Research complete");
        FireNextAlarm();
        assertEquals(98, Shown(20).extras.getInt(Notification.EXTRA_PROGRESS));
        // With less than 10 s left, the next refresh falls at the end itself.
        AssertAbout(now + 8000, shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void DynamicProgressAtItsEndShowsItsCompletionOrRemovesItself() {
        long now = System.currentTimeMillis();
        // The end has already passed. The first call shows 100 % with the completion text and no
        // chronometer. The second removes the notification. Neither sets another alarm.
        manager.ScheduleDynamicProgressNotification("ward", 21, "Research", "Researching", 0, now - 20000, now - 1000, false, "Research complete");
        FireNextAlarm();
        Notification complete = Shown(21);
        assertEquals(100, complete.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Research complete", complete.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertFalse(complete.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        manager.ScheduleDynamicProgressNotification("ward", 21, "Research", "Researching", 0, now - 20000, now - 1000, true, null);
        FireNextAlarm();
        assertNull(Shown(21));
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    // Shows notification id, and stages it again for a minute later.
    private void ShowAndStage(int id) {
        manager.ScheduleBasicNotification("ward", id, "Ward", "Round", 0);
        FireNextAlarm();
        manager.ScheduleBasicNotification("ward", id, "Ward", "Round", 60);
    }

    @Test
    public void RemovingCancelsShownNotificationsAndTheirAlarms() {
        ShowAndStage(1);
        manager.RemoveNotification(1);
        // Removing cancels both the shown notification and its staged alarm.
        assertNull(Shown(1));
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        ShowAndStage(2);
        ShowAndStage(3);
        manager.RemoveNotifications(new int[] { 2, 3 });
        assertTrue(Shown(2) == null && Shown(3) == null);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        ShowAndStage(4);
        ShowAndStage(100);
        manager.RemoveAllNotifications();
        // Every notification is cleared, including id 100.
        assertEquals(0, shadowOf(notificationManager).size());
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void ReceiverShowsNothingWithoutPermissionOrRequiredExtras() {
        manager.ScheduleBasicNotification("ward", 30, "Ward", "Round", 0);
        // Without POST_NOTIFICATIONS the alarm fires but nothing is shown.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FireNextAlarm();
        assertNull(Shown(30));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Type and id alone are not enough: nothing is shown and an error is logged.
        new AVNotificationsAlarmReceiver().onReceive(activity, new Intent().putExtra("Type", 0).putExtra("NotifId", 31));
        assertNull(Shown(31));
        assertTrue(ErrorLogged("Could not show Basic Notification"));
        // Without a Type extra the receiver only logs that it could not read the type.
        new AVNotificationsAlarmReceiver().onReceive(activity, new Intent().putExtra("NotifId", 32));
        assertTrue(ErrorLogged("Could not read type"));
    }
}
