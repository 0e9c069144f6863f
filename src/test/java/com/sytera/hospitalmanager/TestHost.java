package com.sytera.hospitalmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.google.android.ump.ConsentDebugSettings;
import com.sytera.plugininterface.avconsentmanagement.AVConsentCallback;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: Unity's player activity, and what the user grants.
 */
public final class TestHost {

    private TestHost() {}

    public static UnityPlayerActivity LaunchPlayer() {
        // setup() takes the activity through create, start and resume.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Notifications may be posted, and exact alarms may be scheduled. Notification tests
        // depend on both.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        return activity;
    }

    // Consent as the game creates it before the ads: in the EEA, or elsewhere.
    public static AVConsentManager CreateConsent(Activity activity, boolean inEea) {
        AVConsentManager consent = new AVConsentManager(activity, new AVConsentCallback() {
            public void OnConsentInfoUpdated(boolean isPrivacyOptionsRequired) {}
            public void OnConsentFormLoaded(int consentStatus) {}
            public void OnConsentFormClosed() {}
        }, false);
        if (inEea)
            consent.SetDebugSettings(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA, "TEST-DEVICE");
        consent.Create(false, "ca-app-pub-3940256099942544~3347511713");
        // Idling runs the consent update callbacks before the manager is returned.
        Idle();
        return consent;
    }

    public static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the main looper run until the condition holds, for 20 seconds at most.
    public static void AwaitTrue(BooleanSupplier condition) throws InterruptedException {
        // 1000 tries of 20 ms each gives 20 s at most. The final assert fails the test if the
        // condition still doesn't hold.
        for (int tries = 0; tries < 1000 && !condition.getAsBoolean(); tries++) {
            Idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
