/*
 * Holds synthesis blocks in FIFO order between the worker that enqueues them and a consumer that
 * blocks in take. Each audio block's bytes are passed through WavFileWriter.removeWaveHeader, that
 * result replaces the block's data, and a running byte count is kept.
 */
package com.quavador.tts;

import com.quavador.common.LogSwitch;
import com.quavador.common.WavFileWriter;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 音频块队列{@link BlockQueue} <br>
 *
 * 缓存SDK分段合成音频块的队列,<br>
 * The Queue is used to cache the segmented synthesized Block of SDK
 *
 */
public final class BlockQueue {

    private LinkedBlockingQueue<SynthesisBlock> queue;

    private int size;

    public BlockQueue(){
        queue = new LinkedBlockingQueue<SynthesisBlock>();
    }

    public void enqueue(SynthesisBlock block) {
        if( block instanceof AudioBlock){
            byte[] data = (byte[]) block.getData();
            byte[] audio = WavFileWriter.removeWaveHeader(data);

            block.setData(audio);
            if (audio != null) {
                this.size += audio.length;
            }
        }
        queue.add(block);
    }

    /**
     * Waits until a block is available; returns null if the waiting thread is interrupted.
     */
    public SynthesisBlock take(){
        try {
            return queue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void clear() {
        LogSwitch.debug("SynthesizedBlockQueue","clear all blocks");
        queue.clear();
        size = 0;
    }

    /**
     * Total bytes enqueued since the last clear; take does not lower it.
     */
    public int getSize() {
        return size;
    }
}
