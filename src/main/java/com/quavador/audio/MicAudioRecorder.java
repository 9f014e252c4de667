/*
 * Drives one shared AIEngine microphone handle and streams its audio to a RecorderCallback on a
 * background thread. start reconnects if needed, starts the mic, reports onStart and queues a
 * ReadBufferTask on a one-thread executor. The task forwards blocks while started is true.
 * stopRecording clears started, waits on stopSignal until the task has left its loop, then stops
 * the mic and reports onStop. State changes in start and stopRecording happen while holding lock.
 */
package com.quavador.audio;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.DspConfig;
import com.quavador.common.LogSwitch;
import com.quavador.common.Util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MicAudioRecorder implements AudioRecorder2 {
    /**
     * 私有初始化方法
     */
    private MicAudioRecorder(RecorderCallback listener) {
        this.listener = listener;
        // The connect result is kept in connected so that start can retry the connection later.
        micHandle = AIEngine.ai_mic_new(DspConfig.toJson());
        int ret = AIEngine.ai_mic_connect(micHandle);
        LogSwitch.info(TAG, "ai_mic_connect");
        if (ret != 0) {
            connected = false;
        } else {
            connected = true;
        }
        LogSwitch.info(TAG, "ai_mic_connect ret : " + ret);
        executor = Executors.newFixedThreadPool(1);
    }

    private static final String TAG = "AIMicAudioRecorder";
    private long micHandle = 0l;

    private static volatile MicAudioRecorder instance;
    private ExecutorService executor;
    private RecorderCallback listener;
    private long sessionId;

    /**
     * Double-checked creation: the listener passed here is stored only when the instance is first
     * built; later calls return the existing instance, and start replaces the listener anyway.
     */
    public static MicAudioRecorder getInstance(RecorderCallback listener) {
        if (instance == null) {
            synchronized (MicAudioRecorder.class) {
                if (instance == null) {
                    instance = new MicAudioRecorder(listener);
                }
            }
        }
        return instance;
    }


    /**
     * Volatile so the read thread sees the false written by stopRecording and leaves its loop.
     */
    private volatile Boolean started = false;
    private Lock lock = new ReentrantLock();
    /**
     * Starts with no permits: each read task releases one when it exits and stopRecording acquires
     * it, so a stop waits for the reader.
     */
    private Semaphore stopSignal = new Semaphore(0);
    private boolean connected = false;

    @Override
    public final long start(RecorderCallback listener) {
        long id = -1;
        // Unlocked check first; the value is checked again under the lock because another thread
        // may have started the mic in between.
        if (!started) {
            LogSwitch.info(TAG, "start");
            lock.lock();
            if (started) {
                if (this.listener != null) {
                    LogSwitch.warn(TAG, "AudioRecorder has been started!");
                    this.listener.onError(new AIError(70914, "录音机正被其他引擎占用中"));
                }
                lock.unlock();
                id = -1;
            } else {
                // A new id only for a session that starts, so the running one keeps its id.
                sessionId = Util.generateRandom(10);
                this.listener = listener;

                // A failed reconnect reports 70201, yet ai_mic_start is still called and its own
                // return decides whether recording starts.
                if (!connected) {
                    int ret = AIEngine.ai_mic_connect(micHandle);
                    LogSwitch.info(TAG, "_startAudioRecorder ai_mic_connect ret : " + ret);
                    if (ret != 0) {
                        connected  = false;
                        if (this.listener != null) {
                            this.listener.onError(new AIError(70201, "设备连接失败"));
                        }
                    } else {
                        connected = true;
                    }
                }

                LogSwitch.info(TAG,  "_ai_mic_start  before");
                int ret = AIEngine.ai_mic_start(micHandle);
                LogSwitch.info(TAG,  "ai_mic_start ret : " + ret);
                if (ret == 0) {
                    if (this.listener != null) {
                        this.listener.onStart(sessionId);
                    }
                }
                // started is true only when ai_mic_start returned 0; on failure no read task is
                // queued, but the new sessionId is still returned.
                started = ret == 0;
                lock.unlock();
                //开启读音频数据线程
                // Only for a started mic: the task releases stopSignal when it ends, and only a
                // started mic is waited for in stopRecording.
                if (started) {
                    executor.execute(new ReadBufferTask(sessionId));
                }
                id = sessionId;
            }
        } else if (listener != null) {
            listener.onError(new AIError(70914, "录音机正被其他引擎占用中"));
        }
        return id;
    }

    /**
     * 读音频数据线程执行体
     */
    final class ReadBufferTask implements Runnable {
        /**
         * Session id captured when the task is queued, so data keeps the id of the session it was
         * read for even after start assigns a new one.
         */
        private long sessionId = 0;

        public ReadBufferTask(long sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public final void run() {
            LogSwitch.debug(TAG, "Read Buffer Task run...");
            LogSwitch.debug(TAG, "AIMicAudioRecord.read()...");
            // One buffer is reused for every read, so a listener that keeps the data must copy it
            // before onData returns.
            byte[] readBuffer = new byte[25600];
            while (started) {
                // A read in progress when started turns false still completes and is delivered
                // before the loop ends.
                AIEngine.ai_mic_read(micHandle, readBuffer, 25600);
                if (listener != null) {
                    listener.onData(sessionId, readBuffer, 25600);
                }
            }

            stopSignal.release();
            LogSwitch.info(TAG, "Semaphore release : " + "stop end.");
            LogSwitch.debug(TAG, "Read Buffer Task end...");
        }
    }

    @Override
    public final void stop() {
        stopRecording();
    }

    @Override
    public final void release() {
        LogSwitch.info(TAG, "release");
        stopRecording();
    }

    @Override
    public final AISampleRate getSampleRate() {
        return null;
    }

    @Override
    public final int getChannelCount() {
        return 0;
    }

    @Override
    public final int getSampleBytes() {
        return 0;
    }

    @Override
    public final boolean isStarted() {
        return started;
    }

    /**
     * 停止录音
     */
    private void stopRecording() {
        LogSwitch.info(TAG, "stop");
        lock.lock();
        // started is cleared first so the reader leaves its loop; the acquire then blocks until it
        // has, so ai_mic_stop runs with no read in progress.
        if (started) {
            started = false;
            String tip = "stop start.";
            try {
                LogSwitch.info(TAG, "Semaphore acquire before : " + tip);
                stopSignal.acquire();
                LogSwitch.info(TAG, "Semaphore acquire end : " + tip);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LogSwitch.debug(TAG, "AudioRecord.stop() before");
            int ret = AIEngine.ai_mic_stop(micHandle);
            LogSwitch.debug(TAG, "ai_mic_stop ret: " + ret);
            LogSwitch.debug(TAG, "AudioRecord.stop() end");
            if (listener != null) {
                listener.onStop(sessionId);
            }
        } else {
            // Stopping an idle recorder only logs a warning; onStop is not called.
            LogSwitch.warn(TAG, "AudioRecorder has been stopped!");
        }
        lock.unlock();
    }

}
