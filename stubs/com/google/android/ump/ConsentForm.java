// Stand-in for Google's User Messaging Platform (UMP), which can't be had here: no network and no real form.
// Showing the form stands for the user's choice: it sets the status OBTAINED and is dismissed.
package com.google.android.ump;

import android.app.Activity;

import com.google.android.gms.ads.StandInAds;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        StandInAds.Post(() -> {
            consentInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
            listener.onConsentFormDismissed(null);
        });
    }
}
