/*
 * Contract for a mediation network adapter: setup with an activity, consent handling and a vendor
 * id.
 */
package com.sytera.admob.mediation;

import android.app.Activity;

public interface IMediationOptions {
    void Initialise(Activity activity);
    void SetConsent();
    int VendorId();
}
