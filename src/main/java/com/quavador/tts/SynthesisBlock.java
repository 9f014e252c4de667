package com.quavador.tts;

/**
 * 音频块{@link SynthesisBlock} <br>
 *
 * 存在部分音频数据或者部分音频文件 <br>
 * and it exists only in some audio data,or some audio file<br>
 *
 */
public abstract  class SynthesisBlock {

   /**
    * Null on the end-of-synthesis marker that SpeechSynthesizer enqueues.
    */
   private TextItem item ;

    public SynthesisBlock(TextItem item) {
        this.item = item ;
    }

    public final TextItem getItem() {
        return item;
    }

     /**
      * BlockQueue replaces AudioBlock data with the header-stripped bytes through this method.
      */
     public abstract void setData(Object data);
     public abstract Object getData();


}
