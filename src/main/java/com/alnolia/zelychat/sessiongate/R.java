package com.alnolia.zelychat.sessiongate;

public final class R {
    private R() {}
}
