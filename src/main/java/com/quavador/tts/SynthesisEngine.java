/*
 * Plays synthesized audio on its own thread. The player started by init takes blocks from the
 * BlockQueue, converts each with toPcm, and writes the PCM to a lazily built mono 16-bit
 * AudioTrack in 3200-byte chunks. Calls from other threads (startSession, pause, resume, stop,
 * setVolume) change shared state under the object's lock, and the player reads it through
 * awaitSession before every chunk. setBlockQueue and setListener must come before init, because
 * the player uses both as soon as it starts.
 */
package com.quavador.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.quavador.AISampleRate;
import com.quavador.audio.AudioCallback;
import com.quavador.common.LogSwitch;
import com.quavador.common.Util;

/**
 * 合成音频的播放器：播放线程从 BlockQueue 取音频块，转为PCM后写入 AudioTrack。<br>
 * 通过 AudioCallback 报告：会话的第一段音频开始播放时 onClose()，每段播放的音频 onData()，
 * 播放进度 onFormat(已播放字数, 总字数, 合成是否结束)，播到会话的结束块时 onOpen(sessionId)。
 */
public abstract class SynthesisEngine {
    private static final String TAG = "SynthesisEngine";
    /**
     * 每次写入AudioTrack的字节数（16kHz 16位单声道下为100ms）
     */
    private static final int WRITE_SIZE = 3200;

    private BlockQueue blockQueue;
    private AudioCallback listener;
    private String requestId;
    private int streamType = AudioManager.STREAM_MUSIC;
    private int sampleRate = AISampleRate.SAMPLE_RATE_16K.getValue();
    private AudioTrack track;
    private Thread player;
    /**
     * 正在播放的会话，stop()后为0
     */
    private long sessionId;
    private boolean paused;
    private boolean inputEnded;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;

    /**
     * 把音频块的数据转为16位PCM
     */
    protected abstract byte[] toPcm(byte[] data);

    /**
     * Starts the player at once. The stream type and sample rate stored here are used when the
     * first AudioTrack is built.
     */
    public void init(Context context, int streamType, int sampleRate) {
        this.streamType = streamType;
        this.sampleRate = sampleRate;
        player = new Thread(this::play, "SynthesisEngine player");
        player.start();
    }

    public void setBlockQueue(BlockQueue blockQueue) {
        this.blockQueue = blockQueue;
    }

    public void setListener(AudioCallback listener) {
        this.listener = listener;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * 设置音频流类型，下一个会话起生效
     */
    public synchronized void setAudioType(int streamType) {
        // Releasing the track makes audioTrack() build a new one with the new stream type on the
        // next write.
        if (track != null && streamType != this.streamType) {
            track.release();
            track = null;
        }
        this.streamType = streamType;
    }

    /**
     * 开始新的播放会话
     *
     * @return 会话id
     */
    public synchronized long startSession() {
        sessionId = Util.generateRandom(10);
        inputEnded = false;
        LogSwitch.debug(TAG, "session " + sessionId + " request " + requestId);
        return sessionId;
    }

    /**
     * 有新的音频块入队；end为true表示本会话的合成已结束
     */
    public synchronized void notifyDataReady(boolean end) {
        if (end) {
            inputEnded = true;
        }
    }

    public synchronized void pause() {
        paused = true;
        if (track != null) {
            track.pause();
        }
    }

    public synchronized void resume() {
        paused = false;
        if (track != null) {
            track.play();
        }
        notifyAll();
    }

    /**
     * 停止当前会话：丢弃尚未播放的音频，不再报告该会话的结束
     */
    public synchronized void stop() {
        // A zero session makes awaitSession report a stop. The player then drops queued blocks,
        // leaves its write loop and skips the end block's onOpen.
        sessionId = 0;
        paused = false;
        blockQueue.clear();
        if (track != null) {
            // pause then flush discards audio already buffered in the track. audioTrack() starts
            // it again on the next write.
            track.pause();
            track.flush();
        }
        notifyAll();
    }

    public synchronized void release() {
        stop();
        if (player != null) {
            // An interrupt wakes a player waiting in awaitSession, which then returns 0. The loop
            // ends at its next check.
            player.interrupt();
        }
        if (track != null) {
            track.release();
            track = null;
        }
    }

    public synchronized void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        if (track != null) {
            track.setStereoVolume(leftVolume, rightVolume);
        }
    }

    private void play() {
        // Only the player thread uses these: the session last announced with onClose, and the PCM
        // bytes decoded and written for it.
        long playing = 0;
        int decoded = 0;
        int played = 0;
        while (!Thread.currentThread().isInterrupted()) {
            SynthesisBlock block = blockQueue.take();
            if (block == null) {
                return;
            }
            long session = awaitSession();
            if (session == 0) {
                continue;
            }
            byte[] data = (byte[]) block.getData();
            if (data == null) {
                synchronized (this) {
                    // The end block is reported only if the session was not stopped or replaced in
                    // the meantime.
                    if (session == sessionId) {
                        listener.onOpen(session);
                    }
                }
                continue;
            }
            // The first audio of a new session resets the byte counters.
            if (session != playing) {
                playing = session;
                decoded = 0;
                played = 0;
                listener.onClose();
            }
            byte[] pcm = toPcm(data);
            decoded += pcm.length;
            int total = block.getItem().getText().length();
            // The session is checked again before each 3200-byte chunk, so pause blocks and stop
            // ends playback within one chunk (100 ms at 16 kHz).
            for (int off = 0; off < pcm.length && awaitSession() == session; off += WRITE_SIZE) {
                byte[] buffer = new byte[Math.min(WRITE_SIZE, pcm.length - off)];
                System.arraycopy(pcm, off, buffer, 0, buffer.length);
                audioTrack().write(buffer, 0, buffer.length);
                played += buffer.length;
                listener.onData(buffer);
                // Scales the block's text length by the share of decoded bytes played, in long to
                // avoid overflow. With total 20, played 3200 and decoded 6400, this gives 10.
                // decoded grows with every block, so the share is measured against the audio
                // received so far.
                listener.onFormat((int) ((long) total * played / decoded), total, isInputEnded());
            }
        }
    }

    /**
     * 暂停时等待继续
     *
     * @return 当前会话，已停止时为0
     */
    private synchronized long awaitSession() {
        // Blocks the player while paused. An interrupt restores the flag and reports session 0.
        while (paused) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        return sessionId;
    }

    private synchronized boolean isInputEnded() {
        return inputEnded;
    }

    private synchronized AudioTrack audioTrack() {
        if (track == null) {
            // The buffer is at least WRITE_SIZE, so one chunk always fits. Volume is reapplied so
            // a rebuilt track keeps the earlier setting.
            int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, WRITE_SIZE), AudioTrack.MODE_STREAM);
            track.setStereoVolume(leftVolume, rightVolume);
        }
        // Restarts a track left paused by stop. While paused, the player never gets here because
        // awaitSession blocks first.
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            track.play();
        }
        return track;
    }
}
