/*
 * Callback contract for consent info updates, form loading with status, and form closing.
 */
package com.sytera.plugininterface.avconsentmanagement;

public interface AVConsentCallback
{
    public void OnConsentInfoUpdated(boolean isPrivacyOptionsRequired);
    public void OnConsentFormLoaded(int consentStatus);
    public void OnConsentFormClosed();
}
