package com.service.adapter.vungle;

public final class R {
    private R() {
    }
}
