package com.sytera.avnotificationssdkandroid;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

// Receives an alarm and creates a notification with the data contained in the intent
public class AVNotificationsAlarmReceiver extends BroadcastReceiver {

    /**
     * Reassigned from the context of every broadcast; all helpers read it, so they only work after
     * onReceive has set it.
     */
    private Context unityContext = null;
    /**
     * Created on the first broadcast that passes the checks and then reused by this receiver
     * instance.
     */
    private NotificationManagerCompat notificationManagerCompat = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        AVNotificationsManager.Log(false, "AlarmReceiver: onReceive");

        unityContext = context;

        //If the permission is not granted, do nothing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(unityContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The type picks the handler below; without it nothing is shown or removed.
        SafeExtra<Integer> type = new SafeExtra<>(intent, AVEnums.AVNotificationKey.TYPE);
        if (!type.hasValue) {
            AVNotificationsManager.Log(true, "Could not read type for notification. Not triggering");
            return;
        }
        AVNotificationsManager.Log(false, "AlarmReceiver: onReceive: type = " + type.value);

        //Initialise the notification manager if it hasn't been already
        if (notificationManagerCompat == null) {
            notificationManagerCompat = NotificationManagerCompat.from(unityContext);
        }

        // REMOVE_EXISTING alarms are scheduled by ShowCountdownNotification itself on devices
        // below API 26.
        if (type.value == AVEnums.AVNotificationType.BASIC) {
            ShowBasicNotification(intent);
        } else if (type.value == AVEnums.AVNotificationType.IMAGE) {
            ShowImageNotification(intent);
        } else if (type.value == AVEnums.AVNotificationType.COUNTDOWN) {
            ShowCountdownNotification(intent);
        } else if (type.value == AVEnums.AVNotificationType.PROGRESS_STATIC) {
            ShowStaticProgressNotification(intent);
        } else if (type.value == AVEnums.AVNotificationType.PROGRESS_DYNAMIC) {
            ShowDynamicProgressNotification(intent);
        } else if (type.value == AVEnums.AVNotificationType.REMOVE_EXISTING) {
            RemoveExistingNotification(intent);
        } else {
            AVNotificationsManager.Log(true, "AlarmReceiver: onReceive: Could not find valid notification function for type " + type.value);
        }
    }

    private void ShowBasicNotification(Intent intent) {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowBasicNotification");

        SafeExtra<Integer> id = new SafeExtra<>(intent, AVEnums.AVNotificationKey.ID);
        SafeExtra<String> channelId = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CHANNEL_ID);
        SafeExtra<String> title = new SafeExtra<>(intent, AVEnums.AVNotificationKey.TITLE);
        SafeExtra<String> content = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CONTENT);
        SafeExtra<Integer> category = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CATEGORY);

        //One or more required extras are missing, cannot proceed
        if (SafeExtra.IsEmpty(id, channelId, title, content, category)) {
            AVNotificationsManager.Log(true, "Could not show Basic Notification as one or more of the intent extras was invalid!");
            return;
        }

        // A category of -1 leaves the notification without a category.
        Notification.Builder builder = GetBasicNotificationData(id.value, channelId.value, title.value, content.value, category.value);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(content.value); //Allows shortened body text to be expanded
        builder.setStyle(bigTextStyle);
        notificationManagerCompat.notify(id.value, builder.build());
    }

    private void ShowImageNotification(Intent intent) {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowImageNotification");

        SafeExtra<Integer> id = new SafeExtra<>(intent, AVEnums.AVNotificationKey.ID);
        SafeExtra<String> channelId = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CHANNEL_ID);
        SafeExtra<String> title = new SafeExtra<>(intent, AVEnums.AVNotificationKey.TITLE);
        SafeExtra<String> content = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CONTENT);
        SafeExtra<Integer> category = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CATEGORY);
        SafeExtra<String> image = new SafeExtra<>(intent, AVEnums.AVNotificationKey.IMAGE);

        //One or more required extras are missing, cannot proceed
        if (SafeExtra.IsEmpty(id, channelId, title, content, category, image)) {
            AVNotificationsManager.Log(true, "Could not show Image Notification as one or more of the intent extras was invalid!");
            return;
        }

        // A key stored with a null value still counts as present, so IsEmpty does not catch this
        // case.
        if (image.value == null) {
            AVNotificationsManager.Log(true, "Cannot create Image notification when Image name is null!");
            return;
        }

        // Null when no mipmap or drawable with this name exists in the app package.
        Object bigPicture = GetIcon(image.value);
        if (bigPicture == null) {
            AVNotificationsManager.Log(true, "Cannot create Image notification because the intended Image resource cannot be found!");
            return;
        }

        Notification.Builder builder = GetBasicNotificationData(id.value, channelId.value, title.value, content.value, category.value);

        Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
        if (bigPicture instanceof Icon) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                bigPictureStyle.bigPicture((Icon) bigPicture); //bigPicture can be set from an Icon object if using API level 31+
            } else {
                bigPictureStyle.bigPicture(((BitmapDrawable)((Icon) bigPicture).loadDrawable(unityContext)).getBitmap()); //Otherwise we must convert it to a BitmapDrawable for lower API levels
            }
        } else {
            bigPictureStyle.bigPicture((Bitmap) bigPicture); //Fall back to a basic Bitmap, which is valid on all API levels
        }
        bigPictureStyle.bigLargeIcon((Bitmap)null); //Removes the large icon to allow for space for the expanded notification's image
        builder.setStyle(bigPictureStyle);

        notificationManagerCompat.notify(id.value, builder.build()); //Send the notification
    }

    public void ShowCountdownNotification(Intent intent) {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowCountdownNotification");

        SafeExtra<Integer> id = new SafeExtra<>(intent, AVEnums.AVNotificationKey.ID);
        SafeExtra<String> channelId = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CHANNEL_ID);
        SafeExtra<String> title = new SafeExtra<>(intent, AVEnums.AVNotificationKey.TITLE);
        SafeExtra<String> content = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CONTENT);
        SafeExtra<Integer> category = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CATEGORY);
        // Countdown is in seconds; it is multiplied by 1000 wherever milliseconds are needed.
        SafeExtra<Long> countdown = new SafeExtra<>(intent, AVEnums.AVNotificationKey.COUNTDOWN);
        SafeExtra<String> contentAtCompletion = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CONTENT_ON_COMPLETION);
        SafeExtra<Boolean> removeAtCompletion = new SafeExtra<>(intent, AVEnums.AVNotificationKey.REMOVE_ON_COMPLETION);

        //One or more required extras are missing, cannot proceed
        if (SafeExtra.IsEmpty(id, channelId, title, content, category, countdown)) {
            AVNotificationsManager.Log(true, "Could not show Countdown Notification as one or more of the intent extras was invalid!");
            return;
        }

        Notification.Builder builder = GetBasicNotificationData(id.value, channelId.value, title.value, content.value, category.value);

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(content.value); //Allows shortened body text to be expanded
        builder.setStyle(bigTextStyle);
        // The chronometer counts toward the when time set below.
        builder.setUsesChronometer(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            //This property is only meaningful if UsesChronometer is also set
            builder.setChronometerCountDown(true);
        }
        // Wall-clock end of the countdown, e.g. a countdown of 90 puts it 90000 ms from now.
        long triggerTime = System.currentTimeMillis() + (countdown.value * 1000);
        builder.setWhen(triggerTime);

        AlarmManager alarmManager = (AlarmManager) unityContext.getSystemService(Context.ALARM_SERVICE);

        // Removal wins over new completion content; when both are set, the completion content is
        // ignored.
        if (removeAtCompletion.hasValue && removeAtCompletion.value) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //setTimeoutAfter is only in API level 26+ and removes the notification once the timeout passes
                builder.setTimeoutAfter(countdown.value * 1000);
            } else {
                //If we can't use setTimeoutAfter, instead trigger a new alarm that removes this notification when the countdown has completed
                Intent removeNotificationIntent = new Intent(unityContext, AVNotificationsAlarmReceiver.class)
                        .putExtra(AVEnums.AVNotificationKey.TYPE, AVEnums.AVNotificationType.REMOVE_EXISTING)
                        .putExtra(AVEnums.AVNotificationKey.ID, id.value);
                // The notification id is the request code, so a later alarm for the same id
                // replaces this pending removal rather than adding a second one.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, PendingIntent.getBroadcast(unityContext, id.value, removeNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        } else if (contentAtCompletion.hasValue && contentAtCompletion.value != null) {
            //Send another notification once the countdown has completed with some new content
            AVNotificationsManager.ScheduleBasicNotification(unityContext, alarmManager, channelId.value, id.value, title.value, contentAtCompletion.value, countdown.value);
        }

        notificationManagerCompat.notify(id.value, builder.build()); //Send the notification
    }

    public void ShowStaticProgressNotification(Intent intent) {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowStaticProgressNotification");

        SafeExtra<Integer> id = new SafeExtra<>(intent, AVEnums.AVNotificationKey.ID);
        SafeExtra<String> channelId = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CHANNEL_ID);
        SafeExtra<String> title = new SafeExtra<>(intent, AVEnums.AVNotificationKey.TITLE);
        SafeExtra<String> content = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CONTENT);
        SafeExtra<Integer> category = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CATEGORY);
        SafeExtra<Float> progress = new SafeExtra<>(intent, AVEnums.AVNotificationKey.PROGRESS);

        //One or more required extras are missing, cannot proceed
        if (SafeExtra.IsEmpty(id, channelId, title, content, category, progress)) {
            AVNotificationsManager.Log(true, "Could not show Static Progress Notification as one or more of the intent extras was invalid!");
            return;
        }

        Notification.Builder builder = GetBasicNotificationData(id.value, channelId.value, title.value, content.value, category.value);

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(content.value); //Allows shortened body text to be expanded
        builder.setStyle(bigTextStyle);

        //Scale the progress to a percentage and clamp it to 0-100
        int progressInt = (int)(progress.value * 100.0f);
        // Progress is a fraction, e.g. 0.456 becomes 45 because the cast truncates, -0.2 becomes 0
        // and 1.3 becomes 100.
        if (progressInt < 0) {
            progressInt = 0;
        } else if (progressInt > 100) {
            progressInt = 100;
        }

        // Below API 24 only the bar shows the progress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Display progress to user directly under Content
            builder.setSubText(progressInt + "%");
        }

        //Add progress bar
        builder.setProgress(100, progressInt, false);

        notificationManagerCompat.notify(id.value, builder.build()); //Send the notification
    }

    public void ShowDynamicProgressNotification(Intent intent) {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowDynamicProgressNotification");

        SafeExtra<Integer> id = new SafeExtra<>(intent, AVEnums.AVNotificationKey.ID);
        SafeExtra<String> channelId = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CHANNEL_ID);
        SafeExtra<String> title = new SafeExtra<>(intent, AVEnums.AVNotificationKey.TITLE);
        SafeExtra<String> content = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CONTENT);
        SafeExtra<Integer> category = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CATEGORY);
        SafeExtra<Long> progressStart = new SafeExtra<>(intent, AVEnums.AVNotificationKey.PROGRESS_START);
        SafeExtra<Long> progressEnd = new SafeExtra<>(intent, AVEnums.AVNotificationKey.PROGRESS_END);
        SafeExtra<String> contentAtCompletion = new SafeExtra<>(intent, AVEnums.AVNotificationKey.CONTENT_ON_COMPLETION);
        SafeExtra<Boolean> removeAtCompletion = new SafeExtra<>(intent, AVEnums.AVNotificationKey.REMOVE_ON_COMPLETION);

        //One or more required extras are missing, cannot proceed
        if (SafeExtra.IsEmpty(id, channelId, title, content, category, progressStart, progressEnd)) {
            AVNotificationsManager.Log(true, "Could not show Dynamic Progress Notification as one or more of the intent extras was invalid!");
            return;
        }

        Notification.Builder builder = GetBasicNotificationData(id.value, channelId.value, title.value, content.value, category.value);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(content.value); //Allows shortened body text to be expanded
        builder.setStyle(bigTextStyle);
        // progressEnd is an epoch time in milliseconds, the same clock as currentTimeMillis,
        // because it is used directly as the when time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            builder.setUsesChronometer(true); //Show counter to user that counts DOWN to progress bar completion
            builder.setChronometerCountDown(true);
            builder.setWhen(progressEnd.value);
        }

        // A single clock read keeps the percentage and the seconds remaining consistent with each
        // other.
        long currentReadTime = System.currentTimeMillis();

        //Scale the progress to a percentage and clamp it to 0-100
        int progress = (int)(100.0f * ((float)(currentReadTime - progressStart.value) / (progressEnd.value - progressStart.value)));
        // E.g. start 0, end 60000 and now 15000 give 25. If start equals end, the float division
        // yields infinity or NaN, which the cast turns into a value clamped to 100, or into 0.
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Display progress to user directly under Content
            builder.setSubText(progress + "%");
        }

        //Add or update the progress bar
        builder.setProgress(100, progress, false);

        //Only alert the user once while 10 or more seconds remain
        long secondsRemaining = (long)Math.ceil((progressEnd.value - currentReadTime) / 1000.0);
        // E.g. 9500 ms left rounds up to 10 seconds, so it still alerts once; below that each
        // refresh may alert again.
        builder.setOnlyAlertOnce(secondsRemaining >= 10);

        // At completion no further refresh is scheduled, so this is the last state the user sees.
        if (progress == 100) {
            //Progress is at max, do not schedule further updates. Change the content if specified
            if (contentAtCompletion.hasValue) {
                // Only the expanded text changes; the collapsed content text keeps the original
                // content.
                Notification.BigTextStyle bigTextStyleAtCompletion = new Notification.BigTextStyle().bigText(contentAtCompletion.value); //Allows shortened body text to be expanded
                builder.setStyle(bigTextStyleAtCompletion);
            }

            //Remove the notification on completion if requested, otherwise stop the chronometer
            if (removeAtCompletion.hasValue && removeAtCompletion.value) {
                // Returns before notify so the finished notification is not posted again.
                notificationManagerCompat.cancel(id.value); //Remove the notification since it has completed
                return;
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // Stops the countdown and shows progressEnd as a fixed time instead.
                builder.setUsesChronometer(false);
                builder.setWhen(progressEnd.value);
            }
        }

        notificationManagerCompat.notify(id.value, builder.build()); //Send the notification

        // The chain of refresh alarms ends here.
        if (progress == 100) {
            //Stop scheduling more refreshes now we have reached the end of the progress
            return;
        }

        // The next refresh comes in min(10, secondsRemaining) seconds, e.g. 25 left gives 10 and 4
        // left gives 4. Absent completion extras are passed on as false or null.
        AlarmManager alarmManager = (AlarmManager) unityContext.getSystemService(Context.ALARM_SERVICE);

        //Schedule next update. Only update every 10 seconds (or at the end if sooner)
        long countdown = (secondsRemaining > 10) ? 10 : secondsRemaining;

        //This is the same type of alarm as the initial one, pass along all relevant data to manage the repeating or final notification
        AVNotificationsManager.ScheduleDynamicProgressNotification(unityContext, alarmManager, channelId.value, id.value, title.value, content.value, countdown, progressStart.value, progressEnd.value, removeAtCompletion.hasValue ? removeAtCompletion.value : false, contentAtCompletion.hasValue ? contentAtCompletion.value : null);
    }

    private void RemoveExistingNotification(Intent intent) {
        AVNotificationsManager.Log(false, "AlarmReceiver: RemoveExistingNotification");

        SafeExtra<Integer> id = new SafeExtra<>(intent, AVEnums.AVNotificationKey.ID);

        // Only the id is needed to cancel; without it this does nothing.
        if (id.hasValue) {
            notificationManagerCompat.cancel(id.value); //Remove the notification since it has completed
        }
    }

    /**
     * -1 means no category. Other unknown numbers become a reminder in GetCategoryFromId.
     */
    private Notification.Builder GetBasicNotificationData(int id, String channelId, String title, String content, int category) {
        if (category != -1)
            return GetBasicNotificationData(id, channelId, title, content).setCategory(GetCategoryFromId(category));

        return GetBasicNotificationData(id, channelId, title, content);
    }

    // Builds basic reminder - should be linked with a channel
    private Notification.Builder GetBasicNotificationData(int id, String channelId, String title, String content) {
        Notification.Builder builder;

        //Add the correct channel if using a compatible version of Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the channel id must name a channel that already exists on the device, or
            // the notification is not displayed.
            builder = new Notification.Builder(unityContext, channelId);
        }
        else {
            builder = new Notification.Builder(unityContext);
        }

        //Text displayed in the notification itself
        builder.setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_MAX) //High priority notification - will show as drop down on the device
                .setAutoCancel(true); //Automatically dismisses the notification when user taps it

        //Shows the full notification, payload and all on the lock screen
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // Determines what activity to launch when the notification is tapped by the user
        String packageName = unityContext.getPackageName();
        Intent launchIntent = unityContext.getPackageManager().getLaunchIntentForPackage(packageName);
        //Add the notification id so the launched app can tell which notification was tapped
        launchIntent.putExtra(AVEnums.AVNotificationKey.ID, id);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launcher activity forward
        // instead of stacking a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Using the id as the request code gives each notification its own PendingIntent, so id
        // extras are not shared between them; CANCEL_CURRENT replaces an earlier one for the same
        // id.
        PendingIntent intent = PendingIntent.getActivity(unityContext, id, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Set the intent that will fire when the user taps the notification
        builder.setContentIntent(intent);

        //Small icon is always required - use the notification_icon_small resource (or the app icon)
        Object smallIcon = GetIcon("notification_icon_small");
        // GetIcon returns only an Icon or null, so this cast holds.
        if (smallIcon != null) {
            builder.setSmallIcon((Icon)smallIcon);
        }
        else {
            // Falls back to the app icon when no notification_icon_small resource exists.
            int smallIconId = GetResourceId("notification_icon_small");
            if (smallIconId == 0) {
                smallIconId = unityContext.getApplicationInfo().icon; //Use the app icon as a fallback
            }
            builder.setSmallIcon(smallIconId);
        }

        //Set the large icon for the notification
        Object largeIcon = GetIcon("notification_icon_large");
        // The large icon is optional; without that resource none is set.
        if (largeIcon != null) {
            if (largeIcon instanceof Icon) {
                builder.setLargeIcon((Icon) largeIcon);
            }
            else {
                builder.setLargeIcon((Bitmap) largeIcon);
            }
        }

        return builder;
    }

    //Returns the named icon resource, returns null if not found
    private Object GetIcon(String resourceName) {
        // 0 means not found, because getIdentifier returns 0 for unknown names.
        int resourceIcon = GetResourceId(resourceName);
        if (resourceIcon == 0) {
            return null;
        }
        return Icon.createWithResource(unityContext, resourceIcon);
    }

    //Returns the ID of the named resource, preferring mipmap over drawable, returns 0 if not found
    private int GetResourceId(String resourceName) {
        if (resourceName == null) {
            return 0;
        }

        try {
            Resources res = unityContext.getResources();

            if (res == null) {
                return 0;
            }

            //Check the mipmap folder first, then the drawable folder
            int asMipmap = res.getIdentifier(resourceName, "mipmap", unityContext.getPackageName());
            if (asMipmap == 0) {
                return res.getIdentifier(resourceName, "drawable", unityContext.getPackageName());
            }
            return asMipmap;
        } catch (Resources.NotFoundException ignored) {
            return 0;
        }
    }

    //Takes the integer category of the notification and converts it to a string to set as the notification's category
    private String GetCategoryFromId(int category) {
        // These integer codes arrive in intent extras, so the mapping must stay fixed for alarms
        // already scheduled.
        switch(category) {
            case 0:
                return Notification.CATEGORY_ALARM;
            case 1:
                return Notification.CATEGORY_CALL;
            case 2:
                return Notification.CATEGORY_EMAIL;
            case 3:
                return Notification.CATEGORY_ERROR;
            case 4:
                return Notification.CATEGORY_EVENT;
            case 5:
                return Notification.CATEGORY_LOCATION_SHARING;
            case 6:
                return Notification.CATEGORY_MESSAGE;
            case 7:
                return Notification.CATEGORY_MISSED_CALL;
            case 8:
                return Notification.CATEGORY_NAVIGATION;
            case 9:
                return Notification.CATEGORY_PROGRESS;
            case 10:
                return Notification.CATEGORY_PROMO;
            case 11:
                return Notification.CATEGORY_RECOMMENDATION;
            case 12:
                return NotificationCompat.CATEGORY_REMINDER;
            case 13:
                return Notification.CATEGORY_SERVICE;
            case 14:
                return Notification.CATEGORY_SOCIAL;
            case 15:
                return Notification.CATEGORY_STATUS;
            case 16:
                return Notification.CATEGORY_STOPWATCH;
            case 17:
                return Notification.CATEGORY_SYSTEM;
            case 18:
                return Notification.CATEGORY_TRANSPORT;
            case 19:
                return Notification.CATEGORY_WORKOUT;
            // Unknown codes fall back to the reminder category.
            default:
                return NotificationCompat.CATEGORY_REMINDER;
        }
    }

    //A simpler system for reading and verifying typed intent extras
    static class SafeExtra<T> {
        /**
         * True whenever the key is present, even when its stored value is null.
         */
        public final boolean hasValue;
        public T value = null;
        public SafeExtra(Intent intent, String key) {
            //If the intent or key are null, or the key is empty, return an empty value
            if (intent == null || key == null || key.isEmpty()) {
                hasValue = false;
                return;
            }

            Bundle bundle = intent.getExtras();

            if (bundle == null || !bundle.containsKey(key)) {
                hasValue = false;
                return;
            }

            // Generics are erased, so a stored value of another type is not caught here. It throws
            // ClassCastException where value is used, e.g. an int stored under a key read as Long.
            // Senders must store each key with the boxed type read here.
            @SuppressWarnings("unchecked")
            T cast = (T)bundle.get(key);
            value = cast;

            hasValue = true;
        }

        //Return true if one or more of the passed in SafeExtras does not have a value
        public static boolean IsEmpty(SafeExtra<?>... extras) {
            // One absent extra is enough to make the set empty; with no arguments this returns
            // false.
            for (SafeExtra<?> extra: extras) {
                if (!extra.hasValue) {
                    return true;
                }
            }
            return false;
        }
    }
}
