package com.velnenor.jms;

public final class R {
    private R() {
    }
}
