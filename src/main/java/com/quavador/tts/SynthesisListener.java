/*
 * SpeechSynthesizer calls each method on its main handler's thread, only while the listener is not
 * null.
 */
package com.quavador.tts;

import com.quavador.AIError;

public interface SynthesisListener {

    void onInit(int status);

    void onSpeakReady();

    void onCompleted();

    void onError(AIError error);

    void onProgress(int beginPos, int endPos, boolean isRefTextTTSFinished);

    void onBufferReceived(byte[] buffer);

}
