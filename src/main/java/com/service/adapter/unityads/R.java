package com.service.adapter.unityads;

public final class R {
    private R() {
    }
}
