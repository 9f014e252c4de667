/*
 * Wraps a File as a synthesis block's data, tied to a TextItem; setData casts its argument to
 * File.
 */
package com.quavador.tts;

import java.io.File;

public final class FileBlock extends SynthesisBlock{

    private File file;

    public FileBlock(TextItem item,File file) {
        super(item);
        this.file = file ;
    }

    @Override
    public final void setData(Object data) {
        this.file = (File)data;
    }

    @Override
    public final Object getData() {
        return file;
    }

}
