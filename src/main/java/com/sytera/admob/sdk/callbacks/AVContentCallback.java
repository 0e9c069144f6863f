/*
 * Callbacks an ad reports through: load success or failure with code and description, impressions
 * with paid value in micros, opening and closing.
 */
package com.sytera.admob.sdk.callbacks;

public interface AVContentCallback {
    void OnAdLoaded();
    void OnAdFailedToLoad(int _errorCode, String _errorDescription);
    void OnPaidImpression(int precisionType, long valueMicros, String currencyCode, String adUnitId, String adNetworkClassName);
    void OnAdImpression();
    void OnAdOpened();
    void OnAdClosed();
}
