/*
 * Builds interleaved 16 kHz 16-bit little-endian PCM buffers for the engine tests, and can write
 * them to a temporary file.
 */
package com.quavador;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 16 kHz 16-bit little-endian PCM for tests: silence, and tones louder on one channel.
 */
public final class Pcm {
    public static final int RATE = 16000;

    public static byte[] silence(int channels, int ms) {
        // Frames are counted before channels and sample bytes. 8 channels for 200 ms gives 3200
        // frames times 16 bytes, which is 51200 zeroed bytes.
        return new byte[RATE * ms / 1000 * channels * 2];
    }

    /**
     * A 440 Hz tone on every channel, twice as loud on loudChannel.
     */
    public static byte[] tone(int channels, int ms, int loudChannel) {
        int frames = RATE * ms / 1000;
        byte[] pcm = new byte[frames * channels * 2];
        for (int i = 0; i < frames; i++) {
            double s = Math.sin(2 * Math.PI * 440 * i / RATE);
            for (int c = 0; c < channels; c++) {
                short v = (short) (s * (c == loudChannel ? 12000 : 6000));
                // Frames are interleaved: channel c of frame i starts at byte (i*channels+c)*2,
                // low byte first.
                int at = (i * channels + c) * 2;
                pcm[at] = (byte) v;
                pcm[at + 1] = (byte) (v >> 8);
            }
        }
        return pcm;
    }

    public static byte[] concat(byte[]... parts) {
        int size = 0;
        for (byte[] p : parts) {
            size += p.length;
        }
        byte[] all = new byte[size];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, all, at, p.length);
            at += p.length;
        }
        return all;
    }

    /**
     * Writes pcm to a temporary file for the mic array or SPI stand-ins.
     */
    public static String file(byte[] pcm) throws IOException {
        File f = File.createTempFile("pcm", ".raw");
        // The file is removed when the JVM exits, not when the test ends.
        f.deleteOnExit();
        Files.write(f.toPath(), pcm);
        return f.getAbsolutePath();
    }
}
