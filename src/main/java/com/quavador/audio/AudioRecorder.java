/*
 * Records 16-bit PCM from the SPI multichannel recorder on one worker thread and hands
 * fixed-length chunks to a RecorderCallback. The constructor opens the device with retries and
 * creates a single-thread executor. start() restarts the device, draws a session id and queues a
 * ReadBufferTask, which reads while the volatile recording flag holds and sends onData until the
 * length limit. stop() clears the flag, waits on stopSemaphore for the task to end, then stops the
 * device and calls onStop; release() stops, frees the device and shuts the executor down.
 */
package com.quavador.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.LogSwitch;
import com.quavador.common.Util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 录音器.
 */
public final class AudioRecorder implements AudioRecorder2 {

    /**
     * ENCODING_PCM_16BIT has the value 2, and every size sum here uses it directly as the byte
     * count of one sample.
     */
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static int channelCount = 8;
    private AISampleRate sampleRate;
    private RecorderCallback listener;
    private int bufferDurationMs = 100;
    /**
     * Written under lock by start() and stop() and polled without it by ReadBufferTask; volatile
     * lets the worker see the cleared flag and leave its loop after the current read.
     */
    private volatile Boolean recording = false;
    private ExecutorService executor;
    private volatile SpiAudioRecorder recorder;
    private int maxRecordSeconds;
    private long recordId;
    private Lock lock = new ReentrantLock();
    /**
     * 在{@link AudioRecorder#stop()}方法中，必须等待
     * {@link ReadBufferTask#run()}中的{@link SpiAudioRecorder#read(byte[], int)}执行完后再执行
     * {@link SpiAudioRecorder#stop()}
     */
    private Semaphore stopSemaphore = new Semaphore(0);

    /**
     * 构造函数
     *
     * @param sampleRate        采样率
     * @param bufferDurationMs  Read Buffer的时长
     * @param maxRecordSeconds  最大录音时长
     * @param listener          录音数据回调接口
     */
    public AudioRecorder(AISampleRate sampleRate, int bufferDurationMs, int maxRecordSeconds,
                         RecorderCallback listener) {
        this.sampleRate = sampleRate;
        this.maxRecordSeconds = maxRecordSeconds;
        this.bufferDurationMs = bufferDurationMs;
        this.listener = listener;
        // On failure initRecorder reports through this listener and leaves executor unset; start()
        // then returns -1.
        initRecorder();
    }

    public final AISampleRate getSampleRate() {
        return sampleRate;
    }

    public static int getBitWidth() {
        return channelCount;
    }

    /**
     * channelCount is the channel factor of the size sums, the 8 channels of the SPI recorder.
     */
    @Override
    public final int getChannelCount() {
        return channelCount;
    }

    @Override
    public final int getSampleBytes() {
        return audioFormat;
    }

    /**
     * only support 16BIT
     *
     * @return audioFormat
     */
    public static int getAudioFormat() {
        return audioFormat;
    }

    /**
     * 录音器开关状态
     *
     * @return 录音器开关状态
     */
    @Override
    public final synchronized boolean isStarted() {
        return recording;
    }

    /**
     * 开始录音，并启动录音线程{@link ReadBufferTask}去读取Buffer.
     *
     * @return 录音会话ID, 如果为-1说明当前正在录音无法启动
     */
    public final long start(RecorderCallback callback) {
        LogSwitch.info("AIAudioRecorder", "start");
        // Each return path below unlocks by hand, so any new early return must also call unlock().
        lock.lock();
        // Without a device initRecorder has already reported the error and left executor unset.
        if (executor == null) {
            lock.unlock();
            return -1;
        }
        // A second start while recording returns -1 and keeps the current listener and id.
        if (recording) {
            if (listener != null) {
                LogSwitch.warn("AIAudioRecorder", "AudioRecorder has been started!");
            }
            lock.unlock();
            return -1;
        }
        // A new id is drawn after the busy check.
        recordId = Util.generateRandom(10);
        // The new callback replaces the old one before startRecording(), so onStart and the later
        // onData, onError and onStop of this session go to it.
        listener = callback;
        // If startRecording fails after its retries, recording stays false and no task is queued,
        // so no stray permit is left for the next stop().
        recording = startRecording();
        lock.unlock();
        if (recording) {
            executor.execute(new ReadBufferTask(recordId));
        }
        // When startRecording() fails this still returns the fresh id, not -1; the caller learns
        // of the failure only through onError.
        return recordId;
    }

    /**
     * 停止录音
     */
    public final void stop() {
        LogSwitch.info("AIAudioRecorder", "stop");
        lock.lock();
        if (recording) {
            // 开关置false
            recording = false;
            try {
                // Each task run gives exactly one permit, in its finally block. If the task
                // already ended on the length limit, recording was still true and its permit is
                // waiting, so this returns at once.
                stopSemaphore.acquire();
                LogSwitch.info("SpeechEngine", "Semaphore acquire : stop start.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 停止录音器
            LogSwitch.debug("AIAudioRecorder", "AudioRecord.stop() before");
            // SpiAudioRecorder.stop() frees the native recorder; the next start() sets it up again
            // inside SpiAudioRecorder.start().
            recorder.stop();
            LogSwitch.debug("AIAudioRecorder", "AudioRecord.stop() end");
            if (listener != null) {
                listener.onStop(recordId);
            }
        } else {
            LogSwitch.warn("AIAudioRecorder", "AudioRecorder has been stopped!");
        }
        lock.unlock();
    }

    /**
     * 释放录音器
     */
    public final void release() {
        LogSwitch.info("AIAudioRecorder", "release");
        // 停止录音
        stop();

        // 释放录音器
        if (recorder != null) {
            // 释放AudioRecord
            recorder.release();
            // Nothing re-creates the recorder or the executor, so this instance does not record
            // again after release().
            recorder = null;
        }
        LogSwitch.debug("AIAudioRecorder", "Release AIAudioRecord, AudioRecord = null");

        // 关闭线程池
        if (executor != null) {
            executor.shutdown();
        }
    }

    private void releaseStopWait(String methodName) {
        // Called once per ReadBufferTask run, giving stop() the single permit it waits for.
        stopSemaphore.release();
        LogSwitch.info("SpeechEngine", "Semaphore release : " + methodName);
    }

    /**
     * 初始化录音器
     */
    private void initRecorder() {
        // Up to five attempts 40 ms apart: initCount runs 0 to 4, and only a failure at 4 reaches
        // onError.
        int initCount = 0;
        while (true) {
            try {
                int sample = sampleRate.getValue();
                // One second of audio in bytes, e.g. 16000 × 8 × 2 = 256,000 at 16 kHz.
                int bufferSize = sample * channelCount * audioFormat;
                int minBufferSize = SpiAudioRecorder.getMinBufferSize(audioFormat);
                if (bufferSize < minBufferSize) {
                    bufferSize = (bufferSize << 2);
                    if (bufferSize < minBufferSize) {
                        bufferSize = (minBufferSize << 1);
                    } else if (bufferSize < (minBufferSize << 1)) {
                        bufferSize = (bufferSize << 1);
                    }
                }
                LogSwitch.debug("AIAudioRecorder", "[MinBufferSize = " + minBufferSize + ", BufferSize = " + bufferSize + "]");
                LogSwitch.debug("AIAudioRecorder", "recorder.new()");
                SpiAudioRecorder spiAudioRecorder = new SpiAudioRecorder(sample, audioFormat);
                LogSwitch.debug("AIAudioRecorder", "recorder.new() end");
                // The recorder field is set only in the initialized state; otherwise it stays null
                // and the AIError below starts a retry.
                recorder = spiAudioRecorder.getInitState() == AudioRecord.STATE_INITIALIZED ? spiAudioRecorder : null;
                LogSwitch.debug("AIAudioRecorder", "new Instance end, recorder = " + recorder);
                if (recorder == null) {
                    throw new AIError(70901, "无法获取录音设备!");
                }
                LogSwitch.debug("AIAudioRecorder", "recorder.new() retry count: " + initCount + "");
            } catch (AIError e) {
                e.printStackTrace();
                if (initCount < 4) {
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    initCount++;
                    continue;
                }
                if (listener != null)
                    listener.onError(e);
                return;
            }
            // 创建读取任务
            executor = Executors.newFixedThreadPool(1);
            break;
        }
    }

    /**
     * 开始录音, 失败时重试
     *
     * @return 是否成功开始录音
     */
    private boolean startRecording() {
        int startCount = 0;
        while (true) {
            try {
                LogSwitch.debug("AIAudioRecorder", "recorder.startRecording()");
                // Same retry scheme as initRecorder(): up to five attempts 40 ms apart, each
                // reopening the native device after a previous stop().
                recorder.start();
                if (recorder.getRecordState() != AudioRecord.RECORDSTATE_RECORDING) { // 如果无法启动录音
                    throw new AIError(70903, "录音失败!");
                } else {
                    // onStart receives the id drawn in start() just before this call, before any
                    // onData for that id.
                    if (listener != null) {
                        listener.onStart(recordId);
                        LogSwitch.debug("AIAudioRecorder", "recorder.start() retry count: " + startCount + "");
                    }
                }
                return true;
            } catch (AIError e) {
                e.printStackTrace();
                if (startCount < 4) {
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    startCount++;
                    continue;
                }
                if (listener != null)
                    listener.onError(e);
                return false;
            }
        }
    }

    /**
     * 录音线程(线程池执行)
     */
    final class ReadBufferTask implements Runnable {
        private long recordId = 0;

        public ReadBufferTask(long recordId) {
            this.recordId = recordId;
        }

        @Override
        public final void run() {
            LogSwitch.debug("AIAudioRecorder", "Read Buffer Task run...");
            int sampleRate = AudioRecorder.this.sampleRate.getValue();
            // Bytes per read for bufferDurationMs of audio: 16000 × 8 × 2 × 100 / 1000 = 25,600
            // bytes for 100 ms at 16 kHz.
            int readBufferSize = sampleRate * channelCount * audioFormat * bufferDurationMs / 1000;
            LogSwitch.debug("AIAudioRecorder", "[SampleRate = " + sampleRate + ", ReadBufferSize = " + readBufferSize + "]");
            // This one array is reused for every read, so the listener gets the same array each
            // time and must use or copy the data before onData returns.
            byte[] buffer = new byte[readBufferSize];

            // 最大录音时长(s)转换为buffer size
            // e.g. 8 x 16000 x 2 x 60 = 15,360,000 bytes for 60 s; 0 or less disables the limit.
            long maxRecordSize = channelCount * AudioRecorder.this.sampleRate.getValue() * audioFormat * maxRecordSeconds;
            long recordSize = 0;
            LogSwitch.debug("AIAudioRecorder", "MAX Record Size: " + maxRecordSize);
            try {
                LogSwitch.debug("AIAudioRecorder", "AIAudioRecord.read()...");
                while (recording) {
                    int readBytes = recorder.read(buffer, readBufferSize);
                    if (readBytes > 0) {
                        if (listener != null) {
                            recordSize += readBytes;
                            // The check runs before onData, so the chunk that reaches the limit is
                            // not delivered: with 60 s and full 25,600-byte reads, the 600th read
                            // hits 15,360,000 exactly and the task ends after 599 chunks.
                            // recording stays true afterwards, so the caller must still call
                            // stop().
                            if (maxRecordSize > 0 && recordSize >= maxRecordSize) {
                                throw new AIError(70905, "音频时长超出阈值");
                            }
                            listener.onData(recordId, buffer, readBytes);
                        }
                    }
                }
            } catch (AIError e) {
                if (listener != null)
                    listener.onError(e);
                e.printStackTrace();
            } finally {
                // Runs after the length-limit error and after any exception from read as well, so
                // stop() is not left waiting on a task that has ended.
                releaseStopWait("stop end.");
            }
            LogSwitch.debug("AIAudioRecorder", "Read Buffer Task end...");
        }
    }
}
