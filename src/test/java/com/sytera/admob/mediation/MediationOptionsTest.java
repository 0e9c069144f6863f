package com.sytera.admob.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.sytera.admob.mediation.adcolony.AVAdColonyOptions;
import com.sytera.admob.mediation.applovin.AVAppLovinOptions;
import com.sytera.admob.mediation.mintegral.AVMintegralOptions;
import com.sytera.admob.mediation.unityads.AVUnityAdsOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.hospitalmanager.TestHost;
import com.unity3d.ads.metadata.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks that each network's options turn the request config (EEA or not, age) into that SDK's own
 * privacy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationOptionsTest {

    private Activity activity;
    private AVAdMobManager manager;

    @Before
    public void SetUp() {
        activity = TestHost.LaunchPlayer();
        TestHost.CreateConsent(activity, true);
        manager = new AVAdMobManager(activity, () -> {}, false);
    }

    /**
     * The config is set before Initialise and SetConsent so that both see this call's EEA flag and
     * age. Each call starts the options over.
     */
    private void SetConsentFor(IMediationOptions options, boolean inEea, int age) {
        manager.SetRequestConfig(inEea, age, null);
        options.Initialise(activity);
        options.SetConsent();
    }

    @Test
    public void AdColonyFlagsGdprInTheEeaAndUnderageUsersAsChildren() {
        AVAdColonyOptions options = new AVAdColonyOptions();
        // The assertions below read this one instance after every SetConsentFor call.
        AdColonyAppOptions appOptions = AdColonyMediationAdapter.getAppOptions();
        // Age 10 outside the EEA sets COPPA and child-directed. Age 30 in the EEA sets GDPR and
        // drops child-directed.
        SetConsentFor(options, false, 10);
        assertFalse(appOptions.getPrivacyFrameworkRequired("GDPR"));
        assertTrue(appOptions.getPrivacyFrameworkRequired("COPPA"));
        assertTrue(appOptions.getIsChildDirectedApp());
        SetConsentFor(options, true, 30);
        assertTrue(appOptions.getPrivacyFrameworkRequired("GDPR"));
        assertFalse(appOptions.getIsChildDirectedApp());
        assertEquals(458, options.VendorId());
    }

    @Test
    public void AppLovinRefusesConsentOnlyForUnderageUsers() {
        AVAppLovinOptions options = new AVAppLovinOptions();
        SetConsentFor(options, true, 30);
        // An adult in the EEA gets no consent value at all (null). Only an underage user gets an
        // explicit FALSE.
        assertNull(AppLovinPrivacySettings.hasUserConsent(activity));
        SetConsentFor(options, false, 10);
        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals(1301, options.VendorId());
    }

    @Test
    public void MintegralReadsTcfInTheEeaAndSetsCoppaForUnderageUsers() {
        AVMintegralOptions options = new AVMintegralOptions();
        MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
        SetConsentFor(options, false, 30);
        // Outside the EEA no TCF is read and COPPA stays unset.
        assertFalse(sdk.getReadsTcfConsent());
        assertNull(sdk.getCoppaStatus());
        // Underage in the EEA, TCF is still not read, COPPA is TRUE and consent is switched off.
        // Only an adult in the EEA reads TCF.
        SetConsentFor(options, true, 10);
        assertFalse(sdk.getReadsTcfConsent());
        assertEquals(Boolean.TRUE, sdk.getCoppaStatus());
        assertEquals(Integer.valueOf(MBridgeSDK.IS_SWITCH_OFF), sdk.getConsentStatus());
        SetConsentFor(options, true, 30);
        assertTrue(sdk.getReadsTcfConsent());
        assertEquals(867, options.VendorId());
    }

    @Test
    public void UnityAdsTakesAdditionalConsentInTheEeaAndNoneForUnderageUsers() {
        AVUnityAdsOptions options = new AVUnityAdsOptions();
        SetConsentFor(options, false, 30);
        // Outside the EEA, consent and the over-age-limit flag are both true whatever the TCF
        // strings hold.
        assertEquals(true, MetaData.getCommitted("gdpr.consent"));
        assertEquals(true, MetaData.getCommitted("privacy.useroveragelimit"));

        // commit() writes synchronously, so the string is stored before SetConsent reads it. Only
        // the second string lists 3234, the id VendorId returns.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_AddtlConsent", "1~89.1301").commit();
        SetConsentFor(options, true, 30);
        assertEquals(false, MetaData.getCommitted("gdpr.consent"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_AddtlConsent", "1~89.3234").commit();
        SetConsentFor(options, true, 30);
        assertEquals(true, MetaData.getCommitted("gdpr.consent"));

        // Under age, consent is false even though the stored string still lists 3234.
        SetConsentFor(options, true, 10);
        assertEquals(true, MetaData.getCommitted("user.nonbehavioral"));
        assertEquals(false, MetaData.getCommitted("privacy.useroveragelimit"));
        assertEquals(false, MetaData.getCommitted("gdpr.consent"));
        assertEquals(3234, options.VendorId());
    }
}
