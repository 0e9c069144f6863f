package com.sytera.admob.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.sytera.admob.sdk.callbacks.AVFullscreenContentCallback;
import com.sytera.hospitalmanager.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Drives the manager and each ad format against the live test SDK and records every callback in
 * order.
 */
@RunWith(RobolectricTestRunner.class)
public class AVAdMobTest {

    private static final String UnitId = "ca-app-pub-3940256099942544/6300978111";

    private Activity activity;
    private AVAdMobManager manager;
    /**
     * Each callback appends one entry, so whole sequences can be compared, order included.
     */
    private final List<String> calls = new ArrayList<>();

    private final AVFullscreenContentCallback callback = new AVFullscreenContentCallback() {
        public void OnAdLoaded() { calls.add("Loaded"); }
        public void OnAdFailedToLoad(int code, String description) { calls.add("FailedToLoad " + code); }
        public void OnPaidImpression(int precisionType, long valueMicros, String currencyCode, String adUnitId, String adNetworkClassName) { calls.add("Paid"); }
        public void OnAdImpression() { calls.add("Impression"); }
        public void OnAdOpened() { calls.add("Opened"); }
        public void OnAdClosed() { calls.add("Closed"); }
        public void OnAdFailedToShow(int code, String description) { calls.add("FailedToShow " + code); }
        public void OnAdComplete() { calls.add("Complete"); }
    };

    @Before
    public void SetUp() {
        activity = TestHost.LaunchPlayer();
        // Consent is created outside the EEA, so no form is needed before ads are requested.
        TestHost.CreateConsent(activity, false);
        manager = new AVAdMobManager(activity, () -> calls.add("Initialised"), true);
    }

    @Test
    public void InitialiseAnswersOnInitialised() {
        manager.Initialise();
        TestHost.Idle();
        assertEquals(List.of("Initialised"), calls);
    }

    @Test
    public void RequestConfigTagsTheUserAndRatesContentByAge() {
        // Rating follows age: 6 gives G, 7 gives PG, 13 gives T, 16 gives MA. In the EEA the user
        // is tagged under the age of consent; elsewhere, for child-directed treatment.
        boolean[] inEea = { true, true, false, false };
        int[] age = { 6, 13, 7, 16 };
        String[] rating = { "G", "T", "PG", "MA" };
        String[] tag = { "TagForUnderAgeOfConsent=TRUE", "TagForUnderAgeOfConsent=FALSE", "TagForChildDirectedTreatment=TRUE", "TagForChildDirectedTreatment=FALSE" };
        for (int i = 0; i < age.length; i++) {
            manager.SetRequestConfig(inEea[i], age[i], new String[] { "TEST-DEVICE" });
            RequestConfiguration config = MobileAds.getRequestConfiguration();
            assertEquals(rating[i], config.getMaxAdContentRating());
            // TRUE is 1 and FALSE is 0. For i = 0 the expected value is 1 - 0 = 1, and for i = 3
            // it is 3 - 3 = 0.
            assertEquals(i < 2 ? 1 - i : 3 - i, i < 2 ? config.getTagForUnderAgeOfConsent() : config.getTagForChildDirectedTreatment());
            assertEquals(List.of("TEST-DEVICE"), config.getTestDeviceIds());
            String expectedLog = "AV_ADVERT -MaxContentAgeRating=" + rating[i] + " -" + tag[i];
            assertTrue(ShadowLog.getLogsForTag("AVAdMob/Java").stream().anyMatch(log -> log.msg.equals(expectedLog)));
        }
        // Only the last call counts here: outside the EEA at 16, so not underage.
        assertEquals(inEea[3], AVAdMobManager.IsInEEA());
        assertFalse(AVAdMobManager.IsUserUnderage());
        assertTrue(ShadowLog.getLogsForTag("AVAdMob/Java").stream().anyMatch(log -> log.msg.equals("AV_ADVERT -AdMobConsent=true")));
    }

    @Test
    public void VolumeAndMute() {
        manager.SetVolume(0.5f);
        assertEquals(0.5f, MobileAds.getAppVolume(), 0f);
        assertFalse(MobileAds.isAppMuted());
        // A volume of 0 mutes. SetMuted(false) unmutes again.
        manager.SetVolume(0f);
        assertTrue(MobileAds.isAppMuted());
        manager.SetMuted(false);
        assertFalse(MobileAds.isAppMuted());
    }

    @Test
    public void AdapterExtrasGoWithEveryRequest() {
        Bundle extras = new Bundle();
        manager.SetAdapterExtras(AdColonyMediationAdapter.class, extras);
        // A second request still carries the extras, so they are not used up by the first build.
        for (int i = 0; i < 2; i++) {
            AdRequest request = manager.GetAdRequest().build();
            assertEquals(extras, request.getNetworkExtrasBundle(AdColonyMediationAdapter.class));
            assertEquals("true", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("adw"));
        }
    }

    /**
     * The banner is found among the content view's children. Returns null once it has been
     * removed.
     */
    private AdView BannerView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof AdView) return (AdView) content.getChildAt(i);
        return null;
    }

    // The app's process as the system ranks it: in the foreground, or in the background.
    private void InForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        // IMPORTANCE_CACHED is what the SDK sees as background.
        app.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(app));
    }

    private static int Gravity(View view) {
        // The cast assumes the view sits in a FrameLayout.
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity;
    }

    @Test
    public void BannerLoadsShowsMovesHidesAndIsDestroyed() throws Exception {
        AVAdMobBanner banner = new AVAdMobBanner(activity, callback);
        banner.SetData(UnitId, AVAdMobBanner.OrientationCurrent, AVAdMobBanner.FullWidth, AVAdMobBanner.PositionBottom);
        banner.Create(UnitId);
        TestHost.Idle();
        // The banner loads hidden (GONE) and stays so until Show.
        assertEquals(List.of("Loaded", "Impression", "Paid"), calls);
        AdView view = BannerView();
        assertEquals(View.GONE, view.getVisibility());
        int displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // FullWidth spans the whole display in pixels.
        assertEquals(displayWidth, banner.GetWidthInPixels());
        assertEquals(view.getAdSize().getHeightInPixels(activity), banner.GetHeightInPixels());

        banner.Show();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity(view));
        banner.SetPosition(AVAdMobBanner.PositionTopRight);
        assertEquals(Gravity.TOP | Gravity.RIGHT, Gravity(view));
        // The game's scripts call from their own thread, once the banner is laid out.
        TestHost.Idle();
        // get() waits for the off-thread call. The following Idle runs the layout change it posts
        // to the main thread.
        Executors.newSingleThreadExecutor().submit(() -> banner.SetPosition(30, 40)).get();
        TestHost.Idle();
        FrameLayout.LayoutParams custom = (FrameLayout.LayoutParams) view.getLayoutParams();
        // A custom position pins the banner top-left, and the two numbers become its margins.
        assertEquals(Gravity.TOP | Gravity.LEFT, custom.gravity);
        assertEquals(30, custom.leftMargin);
        assertEquals(40, custom.topMargin);

        banner.Hide();
        assertEquals(View.GONE, view.getVisibility());
        banner.ReShowBanner();
        assertEquals(View.VISIBLE, view.getVisibility());
        banner.Destroy();
        assertNull(view.getParent());
    }

    @Test
    public void BannerOfAGivenWidthAndOffsetAndAFailedLoad() throws Exception {
        AVAdMobBanner banner = new AVAdMobBanner(activity, callback);
        banner.SetData(UnitId, AVAdMobBanner.OrientationLandscape, 200, 10, 20);
        banner.Create(UnitId);
        TestHost.Idle();
        // The given width is in dp. For example, 200 at density 2.0 gives 400 px.
        assertEquals(Math.round(200 * activity.getResources().getDisplayMetrics().density), banner.GetWidthInPixels());
        banner.Show();
        assertEquals(10, ((FrameLayout.LayoutParams) BannerView().getLayoutParams()).leftMargin);

        AVAdMobBanner failing = new AVAdMobBanner(activity, callback);
        // An empty unit id makes the request invalid.
        failing.SetData("", AVAdMobBanner.OrientationPortrait, AVAdMobBanner.FullWidth);
        failing.Create("");
        TestHost.Idle();
        assertEquals("FailedToLoad " + AdRequest.ERROR_CODE_INVALID_REQUEST, calls.get(calls.size() - 1));

        // Destroyed, it isn't reloaded 10 seconds after the failure.
        failing.Destroy();
        int callCount = calls.size();
        // Waits 10.5 s, idling all the while, so a reload 10 s after the failure would have added
        // a call.
        for (long end = System.currentTimeMillis() + 10500; System.currentTimeMillis() < end; Thread.sleep(100))
            TestHost.Idle();
        assertEquals(callCount, calls.size());
    }

    @Test
    public void InterstitialShowsOnceWhenReady() throws Exception {
        AVAdMobInterstitial interstitial = new AVAdMobInterstitial(activity, callback);
        interstitial.SetData(UnitId);
        // Showing before any load reports Closed only.
        interstitial.Show();
        assertEquals(List.of("Closed"), calls);

        interstitial.Create();
        TestHost.Idle();
        assertTrue(interstitial.IsReady());
        interstitial.Show();
        // The second Show finds the ad already used and fails with code 1. A fresh ad then loads
        // on its own.
        interstitial.Show();
        TestHost.Idle();
        assertEquals(List.of("Closed", "Loaded", "Opened", "Impression", "Paid", "Closed", "FailedToShow 1"), calls);
        assertFalse(interstitial.IsReady());
        TestHost.AwaitTrue(interstitial::IsReady);

        // Shown in the background, the ad fails: it is dropped and another one loaded.
        InForeground(false);
        interstitial.Show();
        TestHost.Idle();
        // Shown in the background, the ad fails with APP_NOT_FOREGROUND.
        assertEquals("FailedToShow " + FullScreenAd.ERROR_CODE_APP_NOT_FOREGROUND, calls.get(calls.size() - 1));
        assertFalse(interstitial.IsReady());
        InForeground(true);
        TestHost.AwaitTrue(interstitial::IsReady);

        interstitial.SetData("");
        interstitial.Create();
        TestHost.Idle();
        assertEquals("FailedToLoad " + AdRequest.ERROR_CODE_INVALID_REQUEST, calls.get(calls.size() - 1));
    }

    @Test
    public void RewardedCompletesOnceTheRewardIsEarned() {
        AVAdMobRewarded rewarded = new AVAdMobRewarded(activity, callback);
        rewarded.SetDataWithServerSideVerification(UnitId, "player-1", "coins");
        // Showing before a load reports FailedToShow -2, not Closed as the interstitial does.
        rewarded.Show();
        assertEquals(List.of("FailedToShow -2"), calls);

        rewarded.Create();
        TestHost.Idle();
        rewarded.Show();
        TestHost.Idle();
        // No Impression is reported here. Complete comes after Closed, only once the reward was
        // earned.
        assertEquals(List.of("FailedToShow -2", "Loaded", "Opened", "Paid", "Closed", "Complete"), calls);
    }
}
