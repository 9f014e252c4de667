/*
 * A test listener that implements every engine callback interface. Each callback becomes a string
 * event, queued from the engine's threads. The test thread takes events in order with await, until
 * or none, and each of them records what it takes in seen. Audio buffers are only counted in
 * bufferBytes and never queued.
 */
package com.quavador;

import static org.junit.Assert.fail;

import com.quavador.export.listeners.AIASRListener;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.export.listeners.AILocalEddListener;
import com.quavador.export.listeners.AISdsListener;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.speech.RecognizerCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A listener of every engine that records its calls, in arrival order, as "name" or "name:value".
 */
public class Events implements AIDialogListener, AISdsListener, AIASRListener, AILocalEddListener,
        AITTSListener, RecognizerCallback {
    /**
     * The queue is filled from callback threads. seen is touched only by the consuming test
     * thread.
     */
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private final List<String> seen = new ArrayList<>();
    /**
     * Bytes received through onBufferReceived.
     */
    public final AtomicInteger bufferBytes = new AtomicInteger();

    private void add(String event) {
        queue.add(event);
    }

    @Override
    public void onInit(int type) {
        add("init:" + type);
    }

    @Override
    public void onError(AIError error) {
        add("error:" + error.getErrId());
    }

    /**
     * Both onError forms share the error name, so a test awaits errors from any engine the same
     * way.
     */
    @Override
    public void onError(String utteranceId, AIError error) {
        add("error:" + error.getErrId());
    }

    @Override
    public void onResults(AIResult results) {
        add("results:" + results.getResultObject());
    }

    @Override
    public void onDoa(String recordId, double angle, double level) {
        add("doa:" + angle);
    }

    @Override
    public void onWakeup(String recordId, double confidence, String word) {
        add("wakeup:" + word);
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        add("rms");
    }

    @Override
    public void onReadyForSpeech() {
        add("ready");
    }

    @Override
    public void onBeginningOfSpeech() {
        add("begin");
    }

    @Override
    public void onEndOfSpeech() {
        add("end");
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        // Audio chunks are counted instead of queued so they do not crowd out the named events.
        bufferBytes.addAndGet(buffer.length);
    }

    @Override
    public void onReady(String utteranceId) {
        add("ready:" + utteranceId);
    }

    @Override
    public void onCompletion(String utteranceId) {
        add("completion:" + utteranceId);
    }

    @Override
    public void onProgress(int currentChars, int totalChars, boolean finished) {
        add("progress:" + currentChars + "/" + totalChars);
    }

    /**
     * Waits for the next event whose name is name, skipping others; returns its value.
     */
    public String await(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        String event;
        // Each poll waits only for the time left. Once the deadline passes, the wait is zero or
        // negative, and poll returns null unless an event is already queued, which ends the loop.
        while ((event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            seen.add(event);
            // Matches a bare name or a name with a value. await("init") on "init:0" returns "0".
            // On a bare "ready", the min limits the start to 5, so the result is an empty string.
            if (event.equals(name) || event.startsWith(name + ":")) {
                return event.substring(Math.min(event.length(), name.length() + 1));
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no " + name + " after " + seen);
        return null;
    }

    /**
     * Waits for event (name:value) and returns the events that came before it.
     */
    public List<String> until(String event, long millis) throws InterruptedException {
        List<String> before = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        String next;
        while ((next = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            seen.add(next);
            // Unlike await, the whole event string must match, value included.
            if (next.equals(event)) {
                return before;
            }
            before.add(next);
        }
        fail("no " + event + " after " + seen);
        return null;
    }

    /**
     * The events taken from the queue so far.
     */
    public List<String> seen() {
        return seen;
    }

    /**
     * Asserts that no event with one of the names arrives within millis.
     */
    public void none(long millis, String... names) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        String event;
        // The clamp to zero keeps the timeout valid. Events with other names are also taken and
        // recorded, so a later await will not see them.
        while ((event = queue.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            seen.add(event);
            for (String name : names) {
                if (event.equals(name) || event.startsWith(name + ":")) {
                    fail("unexpected " + event + " after " + seen);
                }
            }
        }
    }
}
