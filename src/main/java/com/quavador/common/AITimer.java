/*
 * Provides one lazily created, process-wide Timer whose thread is a daemon, so pending tasks do
 * not keep the process alive.
 */
package com.quavador.common;

import java.util.Timer;

/**
 * SDK共用的定时器（无语音超时、云端结果等待超时）
 */
public final class AITimer extends Timer {
    private static AITimer instance;

    private AITimer() {
        super("AITimer", true);
    }

    public static synchronized AITimer getInstance() {
        if (instance == null) {
            instance = new AITimer();
        }
        return instance;
    }
}
