package com.quavador;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Listener calls recorded by tests, in arrival order, as "name" or "name:value".
 */
public class Events {
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private final List<String> seen = new ArrayList<>();

    public void add(String event) {
        queue.add(event);
    }

    /**
     * Waits for the next event whose name is name, skipping others; returns its value.
     */
    public String await(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        String event;
        while ((event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            seen.add(event);
            if (event.equals(name) || event.startsWith(name + ":")) {
                return event.substring(Math.min(event.length(), name.length() + 1));
            }
        }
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
