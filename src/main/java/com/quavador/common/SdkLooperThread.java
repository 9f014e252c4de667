/*
 * Provides one lazily created HandlerThread for SDK work and starts it on first request;
 * getInstance is synchronized, so concurrent callers get the same instance.
 */
package com.quavador.common;

import android.os.HandlerThread;

import com.quavador.CrashHandler;
import com.quavador.EngineConfig;

/***  SDK主要线程
 */
public final class SdkLooperThread extends HandlerThread {
    private static volatile SdkLooperThread instance = null; //volatile保证多线程正确获取单例

    private SdkLooperThread(String name) {
        super(name);
        // The crash-handler flag is read once, when the singleton is constructed.
        if (!EngineConfig.disableCrashHandler) {
            this.setUncaughtExceptionHandler(new CrashHandler());
        }
    }

    public synchronized static SdkLooperThread getInstance() {
        if (instance == null) {
            instance = new SdkLooperThread("SDK Thread");
        }
        if (instance.getLooper() == null) {
            instance.start();
        }

        return instance;
    }
}
