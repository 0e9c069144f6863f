/*
 * Schedules local notifications through AlarmManager broadcasts to AVNotificationsAlarmReceiver
 * and cancels them again, on behalf of the Unity activity. Each Schedule method builds an Intent
 * whose extras carry the type, channel, id, title, content and any type-specific values, wraps it
 * in a broadcast PendingIntent keyed by the notification id, records the id in SharedPreferences
 * and sets a one-time or repeating alarm. Create must run before the instance methods, since it
 * fills the context, activity, AlarmManager and NotificationManagerCompat fields they use. The
 * static overloads take the context and AlarmManager as arguments, so they work without a Create
 * call.
 */
package com.sytera.avnotificationssdkandroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AVNotificationsManager
{
    /**
     * Filled by Create from UnityPlayer.currentActivity; each stays null until Create runs, so
     * instance methods called earlier will fail on it.
     */
    private AlarmManager alarmManager;
    private Activity unityActivity;
    private Context unityContext;
    private NotificationManagerCompat notificationManagerCompat;
    /**
     * Static, so it is shared by every instance; it is written only by Create and is not refreshed
     * if the user changes the permission later.
     */
    public static boolean notificationPermission;
    // The ids of the notifications staged with an alarm, kept across restarts for RemoveAllNotifications.
    private static final String StagedIdsKey = "AVNotifications.StagedIds";

    public AVNotificationsManager()
    {

    }

    public void Create()
    {
        Log(false, "Create()");

        // The application context, not the activity, is used for system services and preferences,
        // so they stay valid when the activity is recreated.
        unityActivity = UnityPlayer.currentActivity;
        unityContext = unityActivity.getApplicationContext();
        alarmManager = (AlarmManager) unityContext.getSystemService(Context.ALARM_SERVICE);
        notificationManagerCompat = NotificationManagerCompat.from(unityContext);

        // Below API 33 (TIRAMISU) POST_NOTIFICATIONS is not a runtime permission, so posting is
        // treated as allowed without a check.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            notificationPermission = true;
        }
        else
        {
            notificationPermission = ActivityCompat.checkSelfPermission(unityContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }

        new AVNotificationsAlarmReceiver();
    }

    public void CreateNotificationChannel(String channelId, String channelName, String channelDescription)
    {
        Log(false, "Creating Notification channel with id [" + channelId + "]");

        // Channels exist only from API 26 (O); on older devices the call does nothing and the
        // channel id in later intents is simply carried along.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDescription);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManagerCompat.createNotificationChannel(channel);
        }
    }

    public void CreateNotificationChannels(AVNotificationChannel[] channels)
    {
        // Builds every channel first and registers them in one createNotificationChannels call; an
        // empty array registers an empty list.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel[] notificationChannels = new NotificationChannel[channels.length];

            for(int i = 0; i < channels.length; i++)
            {
                Log(false, "Creating Notification channel with id [" + channels[i].channelId + "]");

                notificationChannels[i] = new NotificationChannel(channels[i].channelId, channels[i].channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannels[i].setDescription(channels[i].channelDescription);
                notificationChannels[i].setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }

            notificationManagerCompat.createNotificationChannels(Arrays.asList(notificationChannels));
        }
    }

    public void ScheduleBasicNotification(String channelId, int id, String title, String content, long delay)
    {
        Log(false, "Scheduling basic notification with id [" + channelId + "] and title [" + title + "]");
        // The delay is in seconds and is turned into an absolute wall-clock time in
        // ScheduleOneTimeNotification.
        ScheduleOneTimeNotification(CreateBasicAlarmIntent(AVEnums.AVNotificationType.BASIC, channelId, id, title, content), id, delay);
    }

    @SuppressLint("ScheduleExactAlarm")
    public static void ScheduleBasicNotification(Context context, AlarmManager alarmManager, String channelId, int id, String title, String content, long delay)
    {
        Log(false, "Scheduling basic notification with id [" + channelId + "] and title [" + title + "]");
        ScheduleOneTimeNotification(context, alarmManager, CreateBasicAlarmIntent(context, AVEnums.AVNotificationType.BASIC, channelId, id, title, content), id, delay);
    }

    public void ScheduleBasicNotificationRepeating(String channelId, int id, String title, String content, long delay, double repeatInDays)
    {
        Log(false, "Scheduling repeating basic notification with id [" + channelId + "] and title [" + title + "]");
        ScheduleRepeatingNotification(CreateBasicAlarmIntent(AVEnums.AVNotificationType.BASIC, channelId, id, title, content), id, delay, repeatInDays);
    }

    public void ScheduleImageNotification(String channelId, int id, String title, String content, long delay, String imagePath)
    {
        Log(false, "Scheduling image notification with id [" + channelId + "] and title [" + title + "]");
        // The image path is added as one more extra on top of the basic intent, which the receiver
        // reads by the IMAGE key.
        ScheduleOneTimeNotification(CreateBasicAlarmIntent(AVEnums.AVNotificationType.IMAGE, channelId, id, title, content).putExtra(AVEnums.AVNotificationKey.IMAGE, imagePath), id, delay);
    }

    public void ScheduleImageNotificationRepeating(String channelId, int id, String title, String content, long delay, double repeatInDays, String imagePath)
    {
        Log(false, "Scheduling repeating image notification with id [" + channelId + "] and title [" + title + "]");
        ScheduleRepeatingNotification(CreateBasicAlarmIntent(AVEnums.AVNotificationType.IMAGE, channelId, id, title, content).putExtra(AVEnums.AVNotificationKey.IMAGE, imagePath), id, delay, repeatInDays);
    }

    public void ScheduleCountdownNotification(String channelId, int id, String title, String content, long delay, long countdown, boolean removeAtCompletion, String contentAtCompletion)
    {
        Log(false, "Scheduling countdown notification with id [" + channelId + "] and title [" + title + "]");
        // The countdown value, the removal flag and the text to show at completion travel as
        // extras; this method stores them and does not interpret them.
        ScheduleOneTimeNotification(CreateBasicAlarmIntent(AVEnums.AVNotificationType.COUNTDOWN, channelId, id, title, content)
                        .putExtra(AVEnums.AVNotificationKey.COUNTDOWN, countdown).putExtra(AVEnums.AVNotificationKey.REMOVE_ON_COMPLETION, removeAtCompletion).putExtra(AVEnums.AVNotificationKey.CONTENT_ON_COMPLETION, contentAtCompletion),
                id, delay);
    }

    public void ScheduleStaticProgressNotification(String channelId, int id, String title, String content, long delay, float progress)
    {
        Log(false, "Scheduling static progress notification with id [" + channelId + "] and title [" + title + "]");
        ScheduleOneTimeNotification(CreateBasicAlarmIntent(AVEnums.AVNotificationType.PROGRESS_STATIC, channelId, id, title, content).putExtra(AVEnums.AVNotificationKey.PROGRESS, progress), id, delay);
    }

    public void ScheduleDynamicProgressNotification(String channelId, int id, String title, String content, long delay, double duration, boolean removeAtCompletion, String contentAtCompletion)
    {
        Log(false, "Scheduling dynamic progress notification with id [" + id + "] and title [" + title + "]");
        // Both ends are absolute epoch milliseconds; for example delay 10 and duration 2.5 give
        // started = now + 10000 and completed = started + 2500.
        long started = System.currentTimeMillis() + (delay * 1000);
        long completed = started + ((long)(duration * 1000));

        ScheduleDynamicProgressNotification(channelId, id, title, content, delay, started, completed, removeAtCompletion, contentAtCompletion);
    }

    /**
     * Takes precomputed start and end times, so a caller holding earlier values can reschedule the
     * same progress span with a new delay.
     */
    public void ScheduleDynamicProgressNotification(String channelId, int id, String title, String content, long delay, long started, long completed, boolean removeAtCompletion, String contentAtCompletion)
    {
        ScheduleDynamicProgressNotification(unityContext, alarmManager, channelId, id, title, content, delay, started, completed, removeAtCompletion, contentAtCompletion);
    }

    @SuppressLint("ScheduleExactAlarm")
    public static void ScheduleDynamicProgressNotification(Context context, AlarmManager alarmManager, String channelId, int id, String title, String content, long delay, long started, long completed, boolean removeAtCompletion, String contentAtCompletion)
    {
        Intent intent = CreateBasicAlarmIntent(context, AVEnums.AVNotificationType.PROGRESS_DYNAMIC, channelId, id, title, content)
                .putExtra(AVEnums.AVNotificationKey.PROGRESS_START, started)
                .putExtra(AVEnums.AVNotificationKey.PROGRESS_END, completed)
                .putExtra(AVEnums.AVNotificationKey.REMOVE_ON_COMPLETION, removeAtCompletion)
                .putExtra(AVEnums.AVNotificationKey.CONTENT_ON_COMPLETION, contentAtCompletion);

        // The request code is the notification id, so scheduling again with the same id replaces
        // the earlier PendingIntent's extras through FLAG_UPDATE_CURRENT instead of adding a
        // second alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RememberStagedNotification(context, id);
        // RTC, which does not wake the device, is chosen only when the span began more than 100 ms
        // ago and the delay is at least 10 seconds; for example started = now - 5000 with delay 30
        // gives RTC, while delay 5 gives RTC_WAKEUP.
        int alarmType = (started < (System.currentTimeMillis() - 100) && (delay >= 10)) ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP;

        // From API 31 (S) exact alarms may be denied; then the inexact set is used and the system
        // may deliver the alarm later than asked.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
        {
            alarmManager.set(alarmType, System.currentTimeMillis() + (delay * 1000), pendingIntent);
        }
        else
        {
            alarmManager.setExact(alarmType, System.currentTimeMillis() + (delay * 1000), pendingIntent);
        }
    }

    public void RemoveNotification(int id)
    {
        // cancel removes a notification already shown; the next call stops the alarm that would
        // post it, so both shown and pending forms are cleared.
        notificationManagerCompat.cancel(id);
        // The bare intent matches the scheduled one because PendingIntent lookup compares the
        // request code and Intent.filterEquals, which ignores extras.
        RemoveStagedNotification(id, new Intent(unityActivity, AVNotificationsAlarmReceiver.class));
    }

    public void RemoveNotifications(int[] ids)
    {
        // One intent is reused for every id, since only the request code differs between lookups.
        Intent intent = new Intent(unityActivity, AVNotificationsAlarmReceiver.class);

        for(int i = 0; i < ids.length; i++)
        {
            notificationManagerCompat.cancel(ids[i]);
            RemoveStagedNotification(ids[i], intent);
        }
    }

    public void RemoveAllNotifications()
    {
        notificationManagerCompat.cancelAll();

        Intent intent = new Intent(unityContext, AVNotificationsAlarmReceiver.class);

        // Cancels alarms for request codes 0 to 99 whether or not they were recorded, then every
        // id saved in preferences, so ids outside that range are reached only through the saved
        // set.
        for(int i = 0; i < 100; i++)
        {
            RemoveStagedNotification(i, intent);
        }

        SharedPreferences preferences = unityContext.getSharedPreferences(StagedIdsKey, Context.MODE_PRIVATE);
        for(String id : preferences.getStringSet(StagedIdsKey, new HashSet<>()))
        {
            // Stored entries are always written with String.valueOf on an int, so parseInt reads
            // them back without loss.
            RemoveStagedNotification(Integer.parseInt(id), intent);
        }
        // Clearing the set afterwards means RememberStagedNotification starts from empty on the
        // next schedule.
        preferences.edit().remove(StagedIdsKey).apply();
    }

    /**
     * Returns the notification id the activity was launched with, or -1 if there is none.
     */
    public int FromNotification()
    {
        Intent intent = unityActivity.getIntent();

        if(intent != null)
        {
            Bundle bundle = intent.getExtras();

            if(bundle != null)
            {
                if(bundle.containsKey(AVEnums.AVNotificationKey.ID))
                {
                    int id = bundle.getInt(AVEnums.AVNotificationKey.ID);
                    // Removing the extra makes a second call return -1, so one launch from a
                    // notification is reported once.
                    unityActivity.getIntent().removeExtra(AVEnums.AVNotificationKey.ID);

                    return id;
                }
            }
        }

        return -1;
    }

    private void ScheduleOneTimeNotification(Intent intent, int id, long delay)
    {
        ScheduleOneTimeNotification(unityContext, alarmManager, intent, id, delay);
    }

    @SuppressLint("ScheduleExactAlarm")
    private static void ScheduleOneTimeNotification(Context context, AlarmManager alarmManager, Intent intent, int id, long delay)
    {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_IMMUTABLE);
        RememberStagedNotification(context, id);
        // For example delay 30 at now = 1000000 gives 1030000; a negative delay gives a time in
        // the past, which AlarmManager fires at once.
        long timeInMillis = System.currentTimeMillis() + (delay * 1000);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The readable trigger time uses java.time, which exists only from API 26, so older
            // devices skip this log.
            Log(false, "Setting notification [" + id + "] to trigger at [" + Instant.ofEpochMilli(timeInMillis).atZone(ZoneId.systemDefault()).toLocalDateTime().toString() + "]");
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
        else
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
    }

    //interval parameter is expresed in days, so 1 is every day, 0.5 is twice per days, 0.25 is 4 times per day, 0.125 is 8 times etc
    private void ScheduleRepeatingNotification(Intent intent, int id, long delay, double interval)
    {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(unityContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RememberStagedNotification(unityContext, id);
        // Days become milliseconds; for example 0.25 gives 21600000 ms, six hours, logged as 360
        // minutes.
        long timeIntervalMillis = (long)(interval * 86400000);
        long timeInMillis = System.currentTimeMillis() + (delay * 1000);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Log(false, "Setting Repeating notification [" + id + "] to trigger at [" + Instant.ofEpochMilli(timeInMillis).atZone(ZoneId.systemDefault()).toLocalDateTime().toString() + "] and repeat every [" + Math.round(timeIntervalMillis / 1000.0 / 60.0) + "] minutes");
        }

        // Without exact-alarm permission on API 31+ the inexact repeating form is used, so firings
        // may drift from the requested interval.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
        {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, timeIntervalMillis, pendingIntent);
        }
        else
        {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, timeIntervalMillis, pendingIntent);
        }
    }

    private Intent CreateBasicAlarmIntent(int type, String channelId, int id, String title, String content)
    {
        return CreateBasicAlarmIntent(unityContext, type, channelId, id, title, content);
    }

    private static Intent CreateBasicAlarmIntent(Context context, int type, String channelId, int id, String title, String content)
    {
        // Fills the category with -1 for callers that give none.
        return CreateBasicAlarmIntent(context, type, channelId, id, title, content, -1);
    }

    /**
     * Every notification intent targets the alarm receiver explicitly, and the id extra is the
     * same value used as the PendingIntent request code.
     */
    private static Intent CreateBasicAlarmIntent(Context context, int type, String channelId, int id, String title, String content, int category)
    {
        return new Intent(context, AVNotificationsAlarmReceiver.class)
                .putExtra(AVEnums.AVNotificationKey.TYPE, type)
                .putExtra(AVEnums.AVNotificationKey.CHANNEL_ID, channelId)
                .putExtra(AVEnums.AVNotificationKey.ID, id)
                .putExtra(AVEnums.AVNotificationKey.TITLE, title)
                .putExtra(AVEnums.AVNotificationKey.CONTENT, content)
                .putExtra(AVEnums.AVNotificationKey.CATEGORY, category);
    }

    private static void RememberStagedNotification(Context context, int id)
    {
        SharedPreferences preferences = context.getSharedPreferences(StagedIdsKey, Context.MODE_PRIVATE);
        // The set from getStringSet is copied before adding, since SharedPreferences requires that
        // the returned instance not be modified; as a set it keeps each id once.
        Set<String> ids = new HashSet<>(preferences.getStringSet(StagedIdsKey, new HashSet<>()));
        ids.add(String.valueOf(id));
        // apply writes asynchronously, so a read straight after sees the new set in memory while
        // the disk write may still be pending.
        preferences.edit().putStringSet(StagedIdsKey, ids).apply();
    }

    private void RemoveStagedNotification(int id, Intent intent)
    {
        try
        {
            // getBroadcast with FLAG_UPDATE_CURRENT creates a PendingIntent if none matches, so
            // cancel gets an object to act on even when no alarm was set.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(unityContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_IMMUTABLE);
            // Exceptions are caught and dropped, so one failing id does not stop the removal
            // loops.
            alarmManager.cancel(pendingIntent);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Every message uses the tag AVNotifications/Native; isError picks error level, otherwise
     * info.
     */
    public static void Log(boolean isError, String logString)
    {
        if(isError)
        {
            Log.e("AVNotifications/Native", logString);
        }
        else
        {
            Log.i("AVNotifications/Native", logString);
        }
    }
}
