// The start: plays the Unity player's part under Robolectric, the Android host here. It launches the player
// activity, grants and starts what a user and the Android system would, starts the ZenraVex server replacement
// on loopback, then creates each plug-in and sets it going the way the game's scripts do, printing what the
// plug-ins log and call back. Run it with: mvn -q -Pexample test
package com.sytera.hospitalmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;

import com.google.android.ump.ConsentDebugSettings;
import com.sytera.admob.sdk.AVAdMobBanner;
import com.sytera.admob.sdk.AVAdMobInterstitial;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVAdMobRewarded;
import com.sytera.admob.sdk.callbacks.AVFullscreenContentCallback;
import com.sytera.avnotificationssdkandroid.AVNotificationChannel;
import com.sytera.avnotificationssdkandroid.AVNotificationsManager;
import com.sytera.plugininterface.avconsentmanagement.AVConsentCallback;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.unity3d.player.UnityPlayerActivity;
import com.zenravex.core.IVDefaults;
import com.zenravex.core.IVParameterName;
import com.zenravex.core.ZenraVex;
import com.zenravex.core.ZenraVexCallbacks;
import com.zenravex.server.ZenraVexServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;
import java.util.Map;

/**
 * Runs as a Robolectric test so the Android classes the plug-ins call have shadows; the output is
 * the printed log, with no assertions.
 */
@RunWith(RobolectricTestRunner.class)
public class HospitalManagerExample {

    /**
     * The "[game]" prefix sets callback lines apart from the plug-in log lines that ShadowLog
     * streams to the same output.
     */
    private static void Print(String line) {
        System.out.println("[game] " + line);
    }

    // Lets the main looper run, with the clock following real time, and fires the alarms that fall due, as on a device.
    private static void Run(long millis) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // Steps of 50 ms, so Run(2500) makes 50 steps, and each step fires at most one due alarm.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
            // Only the next alarm is checked, and its triggerAtTime is compared with the wall
            // clock, which the sleep below moves forward.
            if (due != null && due.triggerAtTime <= System.currentTimeMillis())
                alarms.fireAlarm(due);
            // The real sleep lets the recorder, upload and server threads make progress alongside
            // the idled looper.
            Thread.sleep(50);
        }
    }

    /**
     * One callback per ad format, tagged with its name so each printed line shows which ad it came
     * from.
     */
    private static AVFullscreenContentCallback AdCallback(String ad) {
        return new AVFullscreenContentCallback() {
            public void OnAdLoaded() { Print(ad + " OnAdLoaded"); }
            public void OnAdFailedToLoad(int code, String description) { Print(ad + " OnAdFailedToLoad " + code + " " + description); }
            public void OnPaidImpression(int precisionType, long valueMicros, String currencyCode, String adUnitId, String adNetworkClassName) { Print(ad + " OnPaidImpression " + valueMicros + " " + currencyCode); }
            public void OnAdImpression() { Print(ad + " OnAdImpression"); }
            public void OnAdOpened() { Print(ad + " OnAdOpened"); }
            public void OnAdClosed() { Print(ad + " OnAdClosed"); }
            public void OnAdFailedToShow(int code, String description) { Print(ad + " OnAdFailedToShow " + code + " " + description); }
            public void OnAdComplete() { Print(ad + " OnAdComplete"); }
        };
    }

    @Test
    public void Start() throws Exception {
        // Sends the plug-ins' android.util.Log output to the console.
        ShadowLog.stream = System.out;

        // The Unity player starts; the user grants notifications; Android starts WorkManager's provider.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Exact alarms are allowed before any notification is scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // WorkManager is initialised here because the recorder's uploads call
        // WorkManager.getInstance, which needs it.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.sytera.hospitalmanager.androidx-startup");
        // The host's H.264 and AAC encoders (fakes that pass their input through).
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        // The video encoder's 1 << 20 = 1,048,576 byte input buffer must hold one YUV 4:2:0 frame
        // of width*height*3/2 bytes; 960x720 needs 1,036,800 and fits.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // ZenraVex's server, on loopback: it knows the game's keys and asks for 2 s of recording in 1 s chunks.
        ZenraVexServer server = new ZenraVexServer(0, Map.of("sytera-dev", "hospitalmanager"),
                new ZenraVexServer.RecordingRequest(1000000, 5, 2, 1));
        // The endpoints come from the running server, so they are set after it starts and before
        // ZenraVex.Create.
        System.setProperty("zenravex.apiEndpoint", server.ApiEndpoint());
        System.setProperty("zenravex.uploadEndpoint", server.UploadEndpoint());

        // Consent, with the EEA as the debug geography.
        AVConsentManager consent = new AVConsentManager(activity, new AVConsentCallback() {
            public void OnConsentInfoUpdated(boolean isPrivacyOptionsRequired) { Print("OnConsentInfoUpdated privacyOptionsRequired=" + isPrivacyOptionsRequired); }
            public void OnConsentFormLoaded(int consentStatus) { Print("OnConsentFormLoaded status=" + consentStatus); }
            public void OnConsentFormClosed() { Print("OnConsentFormClosed"); }
        }, true);
        consent.SetDebugSettings(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA, "EXAMPLE-DEVICE");
        consent.Create(false, "ca-app-pub-3940256099942544~3347511713");
        // Gives the consent info update time to answer before ShouldShowConsentForm is asked.
        Run(200);
        if (consent.ShouldShowConsentForm()) {
            // The user's choice: consent for every vendor, and for Unity Ads among Google's additional vendors.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("IABTCF_VendorConsents", "1".repeat(1400))
                    .putString("IABTCF_AddtlConsent", "2~3234.89~dv.").apply();
            consent.ShowConsentForm();
            Run(200);
        }
        // Read only after any form has been shown and closed.
        Print("CanRequestAds=" + consent.CanRequestAds() + " AdMob consent=" + consent.GetConsentForNetwork(755));

        // AdMob, with a banner, an interstitial and a rewarded ad.
        AVAdMobManager adMob = new AVAdMobManager(activity, () -> Print("AdMob OnInitialised"), true);
        // The request configuration follows Initialise, and the Run lets OnInitialised print.
        adMob.Initialise();
        adMob.SetRequestConfig(true, 16, new String[] { "EXAMPLE-DEVICE" });
        Run(200);
        AVAdMobBanner banner = new AVAdMobBanner(activity, AdCallback("Banner"));
        banner.SetData("ca-app-pub-3940256099942544/6300978111", AVAdMobBanner.OrientationCurrent, AVAdMobBanner.FullWidth, AVAdMobBanner.PositionBottom);
        banner.Create("ca-app-pub-3940256099942544/6300978111");
        // Each Create is followed by a Run so the load callback arrives before Show.
        Run(200);
        banner.Show();
        Run(100);
        // The banner's size is read after Show.
        Print("Banner " + banner.GetWidthInPixels() + "x" + banner.GetHeightInPixels() + " px");
        AVAdMobInterstitial interstitial = new AVAdMobInterstitial(activity, AdCallback("Interstitial"));
        interstitial.SetData("ca-app-pub-3940256099942544/1033173712");
        interstitial.Create();
        Run(200);
        interstitial.Show();
        AVAdMobRewarded rewarded = new AVAdMobRewarded(activity, AdCallback("Rewarded"));
        rewarded.SetData("ca-app-pub-3940256099942544/5224354917");
        rewarded.Create();
        Run(200);
        rewarded.Show();
        Run(200);

        // Notifications: a channel, and a notification in 2 seconds.
        AVNotificationsManager notifications = new AVNotificationsManager();
        notifications.Create();
        notifications.CreateNotificationChannels(new AVNotificationChannel[] { new AVNotificationChannel("ward", "Ward", "News from the ward") });
        // The channel id must be one created above; the last argument is the delay in seconds.
        notifications.ScheduleBasicNotification("ward", 1, "Hospital Manager", "A patient is waiting", 2);
        // 2500 ms covers the 2 s delay with 500 ms to spare; the alarm is fired by Run.
        Run(2500);
        for (Notification shown : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications())
            Print("Notification shown: " + shown.extras.getString(Notification.EXTRA_TITLE) + " - " + shown.extras.getString(Notification.EXTRA_TEXT));

        // ZenraVex: the session is recorded and uploaded while the game logs its events and the user touches the screen.
        SurfaceView playerView = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The recorder copies frames from playerView and draws the touches it receives, so the
        // touches below go to this same view. The keys match the server's map. IVDefaults here
        // means 2 Mbit/s, 10 fps, at most 60 s, and 10 s chunks, unless the server's request
        // replaces them.
        ZenraVex.Create(activity, playerView, new ZenraVexCallbacks() {
            public void OnRecordingInitialised() { Print("OnRecordingInitialised"); }
            public void OnRecordingStarted() { Print("OnRecordingStarted"); }
            public void OnRecordingFinished() { Print("OnRecordingFinished"); }
            public void OnRecordingFailed(String errorMessage) { Print("OnRecordingFailed " + errorMessage); }
            public void OnRecordingUploaded() { Print("OnRecordingUploaded"); }
            public void OnTouchEvent(Activity touched, MotionEvent event) { Print("OnTouchEvent " + MotionEvent.actionToString(event.getAction())); }
        }, "sytera-dev", "hospitalmanager", new IVDefaults(2000000, 10, 60, 10));
        ZenraVex.LogEvent("GameStarted");
        // Parameters are sent with the event and written into its subtitle cue.
        ZenraVex.LogEvent("PatientTreated", IVParameterName.Level, 3);
        // Pointer 0 goes down at 0 ms at (100, 200) and lifts at 500 ms at (120, 220), so the
        // touch is drawn across several frames.
        playerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        Run(500);
        playerView.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 120, 220, 0));
        ZenraVex.LogEvent("RoomBuilt", IVParameterName.Item, "Pharmacy");
        // Leaves time for the requested 2 s of recording, in 1 s chunks, and for their uploads.
        Run(4000);

        // The server's counts show what reached it.
        Print("Server: devices=" + server.devices.size() + " sessions=" + server.sessions.size()
                + " events=" + server.Received("/device/session/event").size()
                + " uploads=" + server.uploads.size() + " completes=" + server.Received("/device/session/complete").size());
        server.Stop();
    }
}
