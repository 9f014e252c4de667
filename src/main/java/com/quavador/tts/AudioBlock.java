package com.quavador.tts;

/**
 * 音频数据{@link AudioBlock} <br>
 *
 * 包含部分音频数据 <br>
 * and it exists only in some audio data,<br>
 *
 */
public final class AudioBlock extends SynthesisBlock{

    private byte[] data;

    /**
     * With a null item and null data this serves as the end-of-synthesis marker.
     */
    public AudioBlock(TextItem item,byte[] data) {
        super(item);
        this.data = data ;
    }

    @Override
    public final void setData(Object data) {
        // Throws ClassCastException for anything other than a byte array or null.
        this.data = (byte[])data;
    }

    @Override
    public final Object getData() {
        return data;
    }



}
