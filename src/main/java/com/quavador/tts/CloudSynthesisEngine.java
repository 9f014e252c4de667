/*
 * Converts each cloud audio chunk to PCM by decoding it on its own with a fresh MP3 decoder.
 */
package com.quavador.tts;

/**
 * 播放云端合成的音频：每个音频块是一段完整的MP3
 */
public final class CloudSynthesisEngine extends SynthesisEngine {
    @Override
    protected byte[] toPcm(byte[] data) {
        return MP3Decoder.decodeAll(data);
    }
}
