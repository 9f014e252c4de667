/*
 * Runs a text dialog turn and then text-to-speech, one after the other. Each engine gets a latch
 * that its final callback counts down: a result or an error for the dialog, completion or an error
 * for speech. The test therefore waits at most 10 seconds per stage. The dialog engine is
 * destroyed before the TTS engine starts, and speech buffers stream into the wav writer until it
 * is closed at the end.
 */
package com.quavador.example;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.WavFileWriter;
import com.quavador.export.engines.AICloudDialogEngine;
import com.quavador.export.engines.AICloudTTSEngine;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.export.listeners.AITTSListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example, hosted by Robolectric as the app: asks the dialog engine the text of -Dexample.text,
 * then speaks it with the TTS engine, printing every callback and writing the speech to the wav
 * file of -Dexample.wav. Run with: mvn -B test -Dtest=DialogAndSpeechExample -Dexample.text=...
 */
@RunWith(RobolectricTestRunner.class)
public class DialogAndSpeechExample {

    @Test
    public void run() throws Exception {
        // System properties choose the text and the output file, with defaults when they are
        // unset.
        String text = System.getProperty("example.text", "今天天气怎么样");
        File wav = new File(System.getProperty("example.wav", "target/example.wav"));
        Context context = RuntimeEnvironment.getApplication();

        CountDownLatch answered = new CountDownLatch(1);
        AICloudDialogEngine dialog = AICloudDialogEngine.createInstance();
        // The same aec.cfg and uca.cfg names the engine tests use are set before init.
        dialog.setAecCfg("aec.cfg");
        dialog.setConfigName("uca.cfg");
        dialog.init(context, new AIDialogListener() {
            @Override
            public void onInit(int type) {
                System.out.println("dialog onInit " + type);
            }

            @Override
            public void onError(AIError error) {
                System.out.println("dialog onError " + error);
                // Errors count down the latch too, so a failed request ends the wait early instead
                // of at the timeout.
                answered.countDown();
            }

            @Override
            public void onResults(AIResult results) {
                System.out.println("dialog onResults " + results.getResultObject());
                answered.countDown();
            }

            @Override
            public void onDoa(String recordId, double angle, double level) {
                System.out.println("dialog onDoa " + angle + " " + level);
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onReadyForSpeech() {
                System.out.println("dialog onReadyForSpeech");
            }

            @Override
            public void onBeginningOfSpeech() {
                System.out.println("dialog onBeginningOfSpeech");
            }

            @Override
            public void onEndOfSpeech() {
                System.out.println("dialog onEndOfSpeech");
            }
        }, "appKey", "appSecret");
        dialog.startWithText(text);
        // The result of await is ignored: after 10 seconds the example moves on even with no
        // answer.
        answered.await(10, TimeUnit.SECONDS);
        dialog.destroy();

        CountDownLatch spoken = new CountDownLatch(1);
        // The writer is created before the TTS engine, so it exists for the first buffer.
        WavFileWriter writer = WavFileWriter.createWavFileWriter(wav, null);
        AICloudTTSEngine tts = AICloudTTSEngine.createInstance();
        tts.init(context, new AITTSListener() {
            @Override
            public void onInit(int type) {
                System.out.println("tts onInit " + type);
            }

            @Override
            public void onError(String utteranceId, AIError error) {
                System.out.println("tts onError " + utteranceId + " " + error);
                spoken.countDown();
            }

            @Override
            public void onReady(String utteranceId) {
                System.out.println("tts onReady " + utteranceId);
            }

            @Override
            public void onCompletion(String utteranceId) {
                System.out.println("tts onCompletion " + utteranceId);
                spoken.countDown();
            }

            @Override
            public void onProgress(int currentChars, int totalChars, boolean finished) {
                System.out.println("tts onProgress " + currentChars + "/" + totalChars + " " + finished);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                System.out.println("tts onBufferReceived " + buffer.length + " bytes");
                // Every received chunk is appended to the wav file as it arrives.
                writer.writeWavData(buffer);
            }
        }, "appKey", "appSecret");
        // Speaks the same input text that was sent to the dialog, not the dialog's answer.
        tts.speak(text, "example");
        spoken.await(10, TimeUnit.SECONDS);
        tts.destroy();
        // The wav is closed after the TTS engine is destroyed, so it stays open for every buffer
        // the listener receives before that.
        writer.closeWav();
        System.out.println("speech written to " + wav.getAbsolutePath());
    }
}
