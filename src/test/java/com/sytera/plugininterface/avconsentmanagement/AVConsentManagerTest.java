package com.sytera.plugininterface.avconsentmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.sytera.hospitalmanager.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AVConsentManagerTest {

    private static final String AppId = "ca-app-pub-3940256099942544~3347511713";

    private Activity activity;
    private final List<String> calls = new ArrayList<>();
    private AVConsentManager consent;

    @Before
    public void SetUp() {
        activity = TestHost.LaunchPlayer();
        consent = new AVConsentManager(activity, new AVConsentCallback() {
            public void OnConsentInfoUpdated(boolean isPrivacyOptionsRequired) { calls.add("Updated " + isPrivacyOptionsRequired); }
            public void OnConsentFormLoaded(int consentStatus) { calls.add("Loaded " + consentStatus); }
            public void OnConsentFormClosed() { calls.add("Closed"); }
        }, true);
    }

    private void CreateInTheEea() {
        consent.SetDebugSettings(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA, "TEST-DEVICE");
        consent.Create(false, AppId);
        TestHost.Idle();
    }

    // The TCF strings, as the user's choice in the form writes them.
    private void Choose(String vendorConsents, String additionalConsent) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_VendorConsents", vendorConsents).putString("IABTCF_AddtlConsent", additionalConsent).commit();
    }

    @Test
    public void InTheEeaTheFormLoadsAndShowingItObtainsConsent() {
        CreateInTheEea();
        // 2 and 3 are UMP's ConsentStatus REQUIRED and OBTAINED.
        assertEquals(List.of("Updated true", "Loaded 2"), calls);
        assertTrue(consent.ShouldShowConsentForm());
        assertTrue(consent.CanUpdateConsentStatus());
        assertFalse(consent.CanRequestAds());

        consent.ShowConsentForm();
        TestHost.Idle();
        assertEquals(List.of("Updated true", "Loaded 2", "Closed", "Loaded 3"), calls);
        assertFalse(consent.ShouldShowConsentForm());
        assertTrue(consent.CanRequestAds());

        // Resetting drops the consent, and with it the right to request ads.
        consent.ResetConsentState();
        assertFalse(consent.CanRequestAds());
        assertFalse(consent.CanUpdateConsentStatus());
    }

    @Test
    public void OutsideTheEeaNoFormIsNeededAndEveryNetworkHasConsent() {
        consent.Create(false, AppId);
        TestHost.Idle();
        assertEquals(List.of("Updated false"), calls);
        assertTrue(consent.CanRequestAds());
        assertFalse(consent.ShouldShowConsentForm());
        assertFalse(consent.CanUpdateConsentStatus());
        // Outside the EEA every network has consent without any TCF strings.
        assertTrue(consent.GetConsentForNetwork(755));
        assertTrue(consent.GetConsentForNetworkWithoutIABReg(3234));
    }

    @Test
    public void AnUpdateWithoutAppIdFailsAndIsRetried() throws InterruptedException {
        consent.Create(false, "");
        TestHost.AwaitTrue(() -> ShadowLog.getLogsForTag("AVConsentManager.Native").stream()
                .filter(log -> log.type == Log.ERROR && log.msg.contains("An error occurred updating consent info")).count() == 2);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void ShowingTheFormBeforeCreateClosesItAtOnce() {
        consent.ShowConsentForm();
        // The form closes synchronously: no Idle is needed.
        assertEquals(List.of("Closed"), calls);
    }

    @Test
    public void ConsentForANetworkComesFromTheVendorString() {
        CreateInTheEea();
        // The character at position id - 1 holds that vendor's consent. 755 is '1', 756 is '0',
        // 757 lies past the end and 0 has no position, so all but 755 are false.
        Choose("0".repeat(754) + "10", "");
        assertTrue(consent.GetConsentForNetwork(755));
        assertFalse(consent.GetConsentForNetwork(756));
        assertFalse(consent.GetConsentForNetwork(757));
        assertFalse(consent.GetConsentForNetwork(0));
    }

    @Test
    public void ConsentWithoutIabRegistrationComesFromTheAdditionalConsentString() {
        CreateInTheEea();
        // 3234 counts in the first two strings. It is missing from '1~89.1301'. '3~3234' is
        // expected false too, as are the empty and bare '1~' strings.
        String[] additionalConsent = { "1~89.3234.1301", "2~89.3234~dv.1.2", "1~89.1301", "3~3234", "", "1~" };
        boolean[] unityAdsConsent = { true, true, false, false, false, false };
        for (int i = 0; i < additionalConsent.length; i++) {
            Choose("", additionalConsent[i]);
            // The string is the assertion message, so a failure names its case.
            assertEquals(additionalConsent[i], unityAdsConsent[i], consent.GetConsentForNetworkWithoutIABReg(3234));
        }
    }
}
