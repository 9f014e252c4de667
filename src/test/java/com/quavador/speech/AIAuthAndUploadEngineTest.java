/*
 * Tests the licence engine's failure paths and the upload queue's file output under Robolectric.
 * The auth helper registers a listener that writes every callback into one list, the literal
 * "success" for success and the error text otherwise, so the list records both how many callbacks
 * came and what they said. The upload test points the queue at a new temp directory and reads back
 * the log it writes.
 */
package com.quavador.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.export.listeners.AIAuthListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AIAuthAndUploadEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Successes and errors share this list, so its size counts every auth callback.
     */
    private final List<String> failures = new ArrayList<>();

    private AIAuthEngine auth() {
        AIAuthEngine auth = AIAuthEngine.getInstance(context);
        auth.setOnAuthListener(new AIAuthListener() {
            @Override
            public void onAuthSuccess() {
                failures.add("success");
            }

            @Override
            public void onAuthFailed(String error) {
                failures.add(error);
            }
        });
        return auth;
    }

    @Test
    public void theLicenceServerRefusesAuthorisation() throws Exception {
        AIAuthEngine auth = auth();
        auth.init("product", "key", "activation");
        assertFalse(auth.isAuthed());
        assertFalse(auth.doAuth());
        auth.destroy();
        assertEquals(1, failures.size());
        // Exactly one callback came, and it parses as JSON without a "success" key, so it is an
        // error report and not the success marker.
        assertFalse(new JSONObject(failures.get(0)).has("success"));
    }

    @Test
    public void doAuthBeforeInitFails() {
        AIAuthEngine auth = auth();
        assertFalse(auth.doAuth());
        auth.destroy();
        // Without init, doAuth returns false and the listener gets this exact text.
        assertEquals("Please init engine first!", failures.get(0));
    }

    @Test
    public void postsEventsToTheUploadQueue() throws Exception {
        File dir = Files.createTempDirectory("upload").toFile();
        AIUploadEngine upload = AIUploadEngine.getInstance(context);
        upload.setTmpDir(dir.getAbsolutePath());
        upload.setUploadServer("upload.example");
        upload.init();
        upload.postJSON(new JSONObject().put("event", "wakeup"));
        // A null post must add no line to the log.
        upload.postJSON(null);
        upload.destroy();
        List<String> lines = Files.readAllLines(new File(dir, "upload.log").toPath());
        // After destroy the log in the temp directory holds exactly one line, the wakeup event.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("\"event\":\"wakeup\""));
    }
}
