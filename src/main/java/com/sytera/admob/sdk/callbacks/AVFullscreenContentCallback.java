/*
 * Adds fullscreen-only events to the content callbacks: a failure to show, and completion.
 */
package com.sytera.admob.sdk.callbacks;

public interface AVFullscreenContentCallback extends AVContentCallback
{
    void OnAdFailedToShow(int _errorCode, String _errorDescription);
    void OnAdComplete();
}
