/*
 * Engine for streamed blocks that already hold 16-bit PCM, played unchanged.
 */
package com.quavador.tts;

/**
 * 播放流式返回的音频：每个音频块已是16位PCM
 */
public final class NativeSynthesisEngine extends SynthesisEngine {
    @Override
    protected byte[] toPcm(byte[] data) {
        return data;
    }
}
