/*
 * Recognizer callbacks: init result, errors, results, ready, speech start and end, volume in dB
 * and raw audio buffers.
 */
package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

public interface RecognizerCallback {

    void onInit(int type);

    void onError(AIError error);

    void onResults(AIResult results);

    void onReadyForSpeech();

    void onBeginningOfSpeech();

    void onRmsChanged(float rmsdB);

    void onBufferReceived(byte[] buffer);

    void onEndOfSpeech();
}
