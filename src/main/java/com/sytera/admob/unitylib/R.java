package com.sytera.admob.unitylib;

/** @hide */
public final class R {
    private R() {
    }   // We don't want anyone to construct one.
}
