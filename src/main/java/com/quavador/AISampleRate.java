/*
 * Maps each supported sample rate to its value in Hz; only 16000 is defined.
 */
package com.quavador;

/**
 * 采样率
 */
public enum AISampleRate {
    SAMPLE_RATE_16K(16000);

    private final int value;

    AISampleRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
