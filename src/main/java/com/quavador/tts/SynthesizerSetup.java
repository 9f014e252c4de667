package com.quavador.tts;

/**
 * 合成器创建时的准备工作：播放与解码所需的一切都在首次合成时按需创建，这里无需准备
 */
public final class SynthesizerSetup {
}
