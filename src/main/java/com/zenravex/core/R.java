package com.zenravex.core;

public final class R {
    private R() {}
}
