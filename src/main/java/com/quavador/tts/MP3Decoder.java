/*
 * Decodes MP3 to mono 16-bit PCM in two modes. The static init, decode and destroy calls share one
 * instance. Each packet is appended to leftover bytes, complete frames are cut out by their
 * header-derived size and queued in a FrameInput, and the JLayer Bitstream then decodes as many
 * queued frames as fit in the caller's buffer. decodeAll uses its own instance and decodes
 * repeatedly until nothing is left, so it never disturbs the shared stream.
 */
package com.quavador.tts;

import com.quavador.common.LogSwitch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * MP3解码。init()/decode()/destroy() 解码一路分包到达的MP3流：每个包里完整的帧被解码，
 * 不完整的帧留到下一个包；decodeAll() 解码一段完整的MP3。输出为16位单声道PCM。
 */
public final class MP3Decoder {
    /**
     * Shared decoder state for streamed decoding; it is null before init and after destroy, and
     * decode then returns 0.
     */
    private static MP3Decoder stream;

    private final Decoder decoder = new Decoder();
    private final FrameInput input = new FrameInput();
    private final Bitstream bitstream = new Bitstream(input);
    /**
     * Bytes after the last complete frame of the previous packet, placed in front of the next one.
     */
    private byte[] partial = new byte[0];
    /**
     * 已交给input、尚未解码的帧数
     */
    private int queuedFrames;

    public static synchronized void init() {
        // Replaces any earlier instance, dropping its leftover bytes and queued frames.
        stream = new MP3Decoder();
    }

    public static synchronized void destroy() {
        stream = null;
    }

    /**
     * 解码一个MP3数据包
     *
     * @param data         MP3数据
     * @param length       data中的有效字节数
     * @param pcm          解码出的PCM样本
     * @param frameSamples 每一帧解码出的样本数
     * @return 写入pcm的样本数；放不下的帧留到下一次解码
     */
    public static synchronized int decode(byte[] data, int length, short[] pcm, short[] frameSamples) {
        return stream == null ? 0 : stream.decodeFrames(data, length, pcm, frameSamples);
    }

    /**
     * 解码一段完整的MP3
     *
     * @return 16位小端PCM
     */
    static byte[] decodeAll(byte[] mp3) {
        MP3Decoder decoder = new MP3Decoder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each pass holds at most 20 MPEG-1 frames: the loop needs count + 1152 <= 24096, which
        // fails once count reaches 23040.
        short[] pcm = new short[24096];
        short[] frames = new short[64];
        int count = decoder.decodeFrames(mp3, mp3.length, pcm, frames);
        while (count > 0) {
            for (int i = 0; i < count; i++) {
                // Writes the low byte, then the high byte; ByteArrayOutputStream.write keeps only
                // the low 8 bits of its argument.
                out.write(pcm[i]);
                out.write(pcm[i] >> 8);
            }
            // A zero length adds no new bytes and only drains frames that are already queued.
            count = decoder.decodeFrames(mp3, 0, pcm, frames);
        }
        return out.toByteArray();
    }

    private int decodeFrames(byte[] data, int length, short[] pcm, short[] frameSamples) {
        byte[] buf = Arrays.copyOf(partial, partial.length + length);
        System.arraycopy(data, 0, buf, partial.length, length);
        int pos = 0;
        // A header check needs four bytes; fewer are kept as partial.
        while (pos + 4 <= buf.length) {
            int size = frameSize(buf, pos);
            if (size <= 0) {
                // Resyncs by sliding one byte at a time until a valid frame header is found;
                // skipped bytes are lost.
                pos++;
                continue;
            }
            if (pos + size > buf.length) {
                // An incomplete frame stays in partial until the next packet supplies the rest.
                break;
            }
            input.add(buf, pos, size);
            queuedFrames++;
            pos += size;
        }
        partial = Arrays.copyOfRange(buf, pos, buf.length);

        int count = 0;
        int frame = 0;
        try {
            // 一帧最多1152个样本；放不下的帧留在input中
            while (queuedFrames > 0 && count + 1152 <= pcm.length) {
                Header header = bitstream.readFrame();
                if (header == null) {
                    // Null means the queued input is used up.
                    break;
                }
                queuedFrames--;
                SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();
                short[] samples = out.getBuffer();
                int channels = out.getChannelCount();
                // Samples are interleaved by channel, so dividing gives the per-channel count;
                // only the first channel of each frame is copied, at index i * channels.
                int n = out.getBufferLength() / channels;
                for (int i = 0; i < n; i++) {
                    pcm[count + i] = samples[i * channels];
                }
                count += n;
                if (frame < frameSamples.length) {
                    // Frames beyond the array's length are still counted in the return value, but
                    // their sizes are not recorded.
                    frameSamples[frame++] = (short) n;
                }
            }
        } catch (JavaLayerException e) {
            // A decode failure ends this pass and returns the samples decoded so far.
            LogSwitch.warn("MP3Decoder", "decode failed: " + e.getMessage());
        }
        return count;
    }

    /**
     * 从帧头计算第三层帧的字节数
     *
     * @return 帧长，pos处不是帧头时为0
     */
    private static int frameSize(byte[] buf, int pos) {
        int b1 = buf[pos + 1] & 0xff;
        int b2 = buf[pos + 2] & 0xff;
        // Rejects bytes that lack the 11-bit sync pattern or are not Layer III.
        if ((buf[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || ((b1 >> 1) & 3) != 1) {
            return 0;
        }
        int versionBits = (b1 >> 3) & 3;
        int bitrateIndex = b2 >> 4;
        int rateIndex = (b2 >> 2) & 3;
        // Reserved version bits and invalid bitrate or sample-rate indexes mean this is not a
        // frame header.
        if (versionBits == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        int version = versionBits == 3 ? Header.MPEG1 : versionBits == 2 ? Header.MPEG2_LSF : Header.MPEG25_LSF;
        int bitrate = Header.bitrates[version][2][bitrateIndex];
        int frequency = Header.frequencies[version][rateIndex];
        // Layer III frame length: for MPEG-1 at 128000 bit/s and 44100 Hz, 144 * 128000 / 44100 =
        // 417 bytes, plus one when the padding bit is set; MPEG-2 and 2.5 use 72 instead of 144.
        return (version == Header.MPEG1 ? 144 : 72) * bitrate / frequency + ((b2 >> 1) & 1);
    }

    /**
     * 只含完整帧的输入流；没有数据时读到结尾，新的帧到达后可继续读
     */
    private static final class FrameInput extends InputStream {
        private byte[] data = new byte[0];
        private int pos;

        void add(byte[] buf, int off, int len) {
            // Drops the bytes already read and appends the new frame, so the array holds only
            // unread data.
            byte[] rest = Arrays.copyOfRange(data, pos, data.length + len);
            System.arraycopy(buf, off, rest, data.length - pos, len);
            data = rest;
            pos = 0;
        }

        @Override
        public int read() {
            // Masks to 0..255 so that a data byte is never confused with the -1 end marker.
            return pos < data.length ? data[pos++] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (pos >= data.length) {
                return -1;
            }
            int n = Math.min(len, data.length - pos);
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }
    }
}
