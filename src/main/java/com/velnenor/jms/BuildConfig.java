package com.velnenor.jms;

public final class BuildConfig {
}
