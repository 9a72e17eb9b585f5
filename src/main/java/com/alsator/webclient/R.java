package com.alsator.webclient;

public final class R {
    private R() { }
}
