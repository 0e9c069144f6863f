/*
 * Holds the process-wide Mobile Ads setup that the ad classes share. The constructor stores itself
 * in a static instance, which GetAdRequest callers and the static age and region checks read.
 * Initialise starts the SDK and reports completion through ManagerCallbacks. SetRequestConfig
 * turns the user's age and region into global audience tags, a maximum content rating and optional
 * test device ids. GetAdRequest then builds each ad request with a fixed AdMob extras bundle
 * followed by any adapter extras added through SetAdapterExtras.
 */
package com.sytera.admob.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.sytera.admob.sdk.callbacks.ManagerCallbacks;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AVAdMobManager {

    /**
     * Set by the constructor, so the most recently constructed manager wins.
     */
    private static AVAdMobManager instance;

    public static AVAdMobManager Instance() {
        return instance;
    }

    //region PUBLIC STATIC

    public static final int AgeOfConsent = 13;
    /**
     * Static so ad classes can check it without an instance; the constructor overwrites it.
     */
    public static boolean verboseLoggingEnabled;

    public static boolean IsUserUnderage() {
        // userAge stays 0 until SetRequestConfig runs, so before that call this returns true (0 <
        // 13).
        return instance.userAge < AgeOfConsent;
    }

    public static boolean IsInEEA() {
        return instance.isInEEA;
    }

    //endregion

    private final ManagerCallbacks callbacks;
    private final Activity unityActivity;

    /**
     * Public and written by SetRequestConfig.
     */
    public int userAge;
    public boolean isInEEA = false;

    //<editor-fold desc="INITIALISE">

    public AVAdMobManager(Activity AVUnityActivity, ManagerCallbacks callbacks, boolean enableVerboseLogging) {
        this.unityActivity = AVUnityActivity;
        this.callbacks = callbacks;
        verboseLoggingEnabled = enableVerboseLogging;
        instance = this;
    }

    public void Initialise() {
        AVUtils.Log("Initialising...");
        if (unityActivity == null) {
            AVUtils.LogError("Cannot initialise when the activity is null!");
            return;
        }

        // The listener logs every adapter's status before telling the callbacks that
        // initialisation is done.
        MobileAds.initialize(unityActivity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                AVUtils.Log("Initialisation complete!");
                LogAdapterStatus(initializationStatus);
                callbacks.OnInitialised();
            }
        });
    }

    //</editor-fold>

    public void SetRequestConfig(boolean isInEEA, int userAge, String[] testDevices) {
        this.isInEEA = isInEEA;
        this.userAge = userAge;

        // Starts from the current global configuration, so any setting not changed below keeps its
        // earlier value.
        RequestConfiguration.Builder config = MobileAds.getRequestConfiguration().toBuilder();

        // Used only for the log line below.
        String consentTag = "";
        // In the EEA the under-age-of-consent tag is set and child-directed treatment is left
        // unspecified; outside it the roles swap. Example: age 10 in the EEA gives under-age TRUE,
        // child-directed UNSPECIFIED and rating PG.
        if (isInEEA)
        {
            config.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED);
            if (userAge < AgeOfConsent) {
                consentTag = " -TagForUnderAgeOfConsent=TRUE";
                config.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
            }
            else {
                consentTag = " -TagForUnderAgeOfConsent=FALSE";
                config.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE);
            }
        }
        else
        {
            config.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED);
            if (userAge < AgeOfConsent) {
                consentTag = " -TagForChildDirectedTreatment=TRUE";
                config.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
            }
            else {
                consentTag = " -TagForChildDirectedTreatment=FALSE";
                config.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE);
            }
        }

        String contentRating;
        // Age bands: 16 and over MA, 12–15 T, 7–11 PG, and anything lower, including negative
        // ages, G.
        if (userAge >= 16) {
            contentRating = "MA";
            config.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_MA);
        } else if (userAge >= 12) {
            contentRating = "T";
            config.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T);
        } else if (userAge >= 7) {
            contentRating = "PG";
            config.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_PG);
        } else {
            contentRating = "G";
            config.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G);
        }

        AVUtils.Log("AV_ADVERT -MaxContentAgeRating=" + contentRating + consentTag);

        // A null or empty array leaves whatever test device list the configuration already held.
        if(testDevices != null && testDevices.length > 0){
            config.setTestDeviceIds(Arrays.asList(testDevices));
        }

        RequestConfiguration requestConfig = config.build();
        // Applied globally to the SDK rather than to a single request.
        MobileAds.setRequestConfiguration(requestConfig);

        // Only logs the value the consent manager returns for this network id, and requires its
        // currentInstance to exist; the value does not change the configuration.
        AVUtils.Log("AV_ADVERT -AdMobConsent=" + AVConsentManager.currentInstance.GetConsentForNetwork(755));
    }

    public void SetVolume(float volume) {
        // Mutes for 0 or any negative volume before setting the level, so 0 gives muted and 0.5
        // gives unmuted at half volume.
        SetMuted(volume <= 0);
        MobileAds.setAppVolume(volume);
    }

    public void SetMuted(boolean isMuted) {
        MobileAds.setAppMuted(isMuted);
    }

    //<editor-fold desc="AD REQUEST">

    public Bundle GetAdRequestBundle() {
        // A new bundle on every call, so changing one request's bundle leaves the others alone.
        Bundle extras = new Bundle();
        extras.putString("adw", "true");
        return extras;
    }

    /**
     * Kept in insertion order, with no check for duplicate adapter classes.
     */
    private final List<NetworkExtras> networkExtrasList = new ArrayList<>();

    /**
     * Returns the builder unbuilt so callers can add to it; the AdMob bundle always goes first,
     * followed by the stored extras.
     */
    public AdRequest.Builder GetAdRequest(){
        AdRequest.Builder request = new AdRequest.Builder();
        request.addNetworkExtrasBundle(AdMobAdapter.class, GetAdRequestBundle());
        for (int i=0;i<networkExtrasList.size();i++){
            request.addNetworkExtrasBundle(networkExtrasList.get(i).networkClass, networkExtrasList.get(i).networkBundle);
        }
        return request;
    }

    public void SetAdapterExtras(Class<? extends MediationExtrasReceiver> adapterClass, Bundle adapterBundle)
    {
        // Only affects requests built after this call.
        networkExtrasList.add(new NetworkExtras(adapterClass, adapterBundle));
    }

    //</editor-fold>

    //<editor-fold desc="HELPER METHODS">

    private void LogAdapterStatus(InitializationStatus initializationStatus) {
        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
        StringBuilder sb = new StringBuilder();
        sb.append("======================================\n=====  MEDIATION ADAPTER STATUS  =====\n======================================\n");
        for (Map.Entry<String, AdapterStatus> adapterData : statusMap.entrySet()) {
            sb.append("ADAPTER: ").append(adapterData.getKey())
                    .append(" -- Latency: ").append(adapterData.getValue().getLatency())
                    .append(" -- STATUS: ");
                // READY lines show no reason; any other state appends the adapter's description.
                if (adapterData.getValue().getInitializationState() == AdapterStatus.State.READY) sb.append("READY\n");
                else sb.append("NOT READY! Reason: ").append(adapterData.getValue().getDescription()).append("\n");
        }
        sb.append("======================================\n");
        AVUtils.Log(sb.toString());
    }

    //</editor-fold>

    public static class NetworkExtras{
        /**
         * The adapter class that receives networkBundle in GetAdRequest.
         */
        private final Class<? extends MediationExtrasReceiver> networkClass;
        private final Bundle networkBundle;

        public NetworkExtras(Class<? extends MediationExtrasReceiver> networkClass, Bundle networkBundle) {
            this.networkClass = networkClass;
            this.networkBundle = networkBundle;
        }
    }
}
