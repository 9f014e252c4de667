/*
 * Writes PCM audio to a WAV file. The constructor truncates the file and writes a 44-byte header
 * with a zero data size, writeWavData appends samples and counts their bytes, and closeWav
 * rewrites the header with the final size. Writing and closing are synchronized, and after
 * closeWav the file is released, so later writes are ignored. removeWaveHeader is a separate
 * static helper that strips a header from a byte array.
 */
package com.quavador.common;

import com.quavador.AISampleRate;
import com.quavador.audio.AudioRecorder2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 把录音写为wav文件
 */
public final class WavFileWriter {
    /**
     * Size of the canonical PCM WAV header that writeHeader writes and removeWaveHeader assumes.
     */
    private static final int HEADER_SIZE = 44;
    private RandomAccessFile file;
    private final int sampleRate;
    private final int channels;
    private final int sampleBytes;
    private int dataSize;

    private WavFileWriter(File file, int sampleRate, int channels, int sampleBytes) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
        // Truncates any file left over from an earlier recording.
        this.file.setLength(0);
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.sampleBytes = sampleBytes;
        writeHeader();
    }

    /**
     * 按录音机的格式创建wav文件；录音机未给出格式时按16kHz、单声道、16位写
     *
     * @return null表示文件无法创建
     */
    public static WavFileWriter createWavFileWriter(File file, AudioRecorder2 recorder) {
        int rate = recorder != null && recorder.getSampleRate() != null ? recorder.getSampleRate().getValue()
                : AISampleRate.SAMPLE_RATE_16K.getValue();
        // A non-positive channel count or sample size from the recorder also falls back to the
        // default.
        int channels = recorder != null && recorder.getChannelCount() > 0 ? recorder.getChannelCount() : 1;
        int bytes = recorder != null && recorder.getSampleBytes() > 0 ? recorder.getSampleBytes() : 2;
        try {
            return new WavFileWriter(file, rate, channels, bytes);
        } catch (IOException e) {
            LogSwitch.error("WavFileWriter", "create " + file + " failed: " + e.getMessage());
            return null;
        }
    }

    public synchronized void writeWavData(byte[] data) {
        if (file == null) {
            return;
        }
        try {
            file.write(data);
            // Tracked in memory so that closeWav can put the real sizes into the header.
            dataSize += data.length;
        } catch (IOException e) {
            LogSwitch.error("WavFileWriter", "write failed: " + e.getMessage());
        }
    }

    /**
     * 写入最终的文件头并关闭文件
     */
    public synchronized void closeWav() {
        if (file == null) {
            return;
        }
        try {
            writeHeader();
            file.close();
        } catch (IOException e) {
            LogSwitch.error("WavFileWriter", "close failed: " + e.getMessage());
        }
        file = null;
    }

    private void writeHeader() throws IOException {
        file.seek(0);
        file.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so each value is byte-reversed to get the
        // little-endian layout WAV requires; the RIFF size is the remaining 36 header bytes plus
        // the data bytes.
        file.writeInt(Integer.reverseBytes(36 + dataSize));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        // Format code 1 marks uncompressed PCM.
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) channels));
        file.writeInt(Integer.reverseBytes(sampleRate));
        // Byte rate and block align follow from the format, e.g. 16000 Hz, 1 channel and 2 bytes
        // give 32000 bytes per second and 2 bytes per frame.
        file.writeInt(Integer.reverseBytes(sampleRate * channels * sampleBytes));
        file.writeShort(Short.reverseBytes((short) (channels * sampleBytes)));
        file.writeShort(Short.reverseBytes((short) (sampleBytes * 8)));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes(dataSize));
        // Returns the file pointer to the end of the data so that later writes append after it.
        file.seek(HEADER_SIZE + dataSize);
    }

    /**
     * 去掉wav文件头；不是wav数据时原样返回
     */
    public static byte[] removeWaveHeader(byte[] data) {
        // Data shorter than a header, or without "RIFF" at byte 0 and "WAVE" at byte 8, is
        // returned unchanged; otherwise exactly 44 bytes are dropped.
        if (data == null || data.length < HEADER_SIZE
                || !new String(data, 0, 4).equals("RIFF") || !new String(data, 8, 4).equals("WAVE")) {
            return data;
        }
        byte[] pcm = new byte[data.length - HEADER_SIZE];
        System.arraycopy(data, HEADER_SIZE, pcm, 0, pcm.length);
        return pcm;
    }
}
