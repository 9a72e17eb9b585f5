package com.alsator.aes_android;

public final class R {

    private R() {

    }
}
