package com.quavaren.kbrt;

public final class BuildConfig {
}
