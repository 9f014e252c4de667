/*
 * Immutable holder for a text to synthesize; its length is the progress total.
 */
package com.quavador.tts;

/**
 * 一段待合成的文本
 */
public final class TextItem {
    private final String text;

    public TextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
