/*
 * Declares the listener that receives wake-up, direction and wake-up VAD events, such as those
 * EddResultHandler sends.
 */
package com.quavador;

/**
 * 唤醒结果的分发
 */
public final class WakeupDispatcher {
    public interface Listener {
        void onWakeupVadStart();

        void onWakeupVadEnd();

        void onWakeupResult(AIResult result);

        void onDoaResult(AIResult result);
    }
}
