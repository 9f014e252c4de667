/*
 * Copies the provision file from assets into the resource directory and records its path for the
 * engine configuration.
 */
package com.quavador;

import android.content.Context;

import com.quavador.common.Util;

import java.io.File;

/**
 * 证书文件(provision.file)：从assets拷贝到资源目录
 */
public final class ProvisionConfig {
    private static final String FILE_NAME = "provision.file";
    private String path = "";

    /**
     * @return Util.copyResource的返回值，-1表示assets中没有证书文件
     */
    public synchronized int prepare(Context context) {
        int ret = Util.copyResource(context, FILE_NAME);
        // The path is set even when the copy fails, so getPath is non-empty after any prepare
        // call.
        path = Util.getResourceDir(context) + File.separator + FILE_NAME;
        return ret;
    }

    public String getPath() {
        return path;
    }
}
