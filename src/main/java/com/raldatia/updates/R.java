package com.raldatia.updates;

public final class R {
    private R() {}
}
