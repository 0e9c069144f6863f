package com.sytera.hospitalmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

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
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        return activity;
    }

    public static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the main looper run until the condition holds, for 20 seconds at most.
    public static void AwaitTrue(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 1000 && !condition.getAsBoolean(); tries++) {
            Idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
