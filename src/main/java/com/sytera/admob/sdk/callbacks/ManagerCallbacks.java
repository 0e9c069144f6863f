/*
 * A single callback signalling that the manager has finished initialising.
 */
package com.sytera.admob.sdk.callbacks;

public interface ManagerCallbacks {
    void OnInitialised();
}
