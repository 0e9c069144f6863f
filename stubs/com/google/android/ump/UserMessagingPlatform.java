// Stand-in for Google's User Messaging Platform (UMP), which can't be had here: no network and no real form.
package com.google.android.ump;

import android.content.Context;

import com.google.android.gms.ads.StandInAds;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static Context application;
    private static ConsentInformation consentInformation;

    // One consent information per app.
    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess, OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation information = getConsentInformation(context);
        StandInAds.Post(() -> {
            if (information.isConsentFormAvailable()) {
                onSuccess.onConsentFormLoadSuccess(new ConsentForm(information));
            } else {
                onFailure.onConsentFormLoadFailure(new FormError(FormError.INVALID_OPERATION, "No form is available."));
            }
        });
    }
}
