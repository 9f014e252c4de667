package com.quavador.tts;

/**
 * 合成会话：SpeechSynthesizer 首次开始合成时创建，之后的合成沿用同一个播放引擎
 */
public final class SynthesisSession {
}
