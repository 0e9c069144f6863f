package com.sytera.avnotificationssdkandroid;

public final class R {
    private R() {
    }
}
