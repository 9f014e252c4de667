/*
 * Logs an uncaught exception with its thread name and stack trace through LogSwitch, then passes
 * it on to the process-wide default handler.
 */
package com.quavador;

import android.util.Log;

import com.quavador.common.LogSwitch;

/**
 * SDK线程的未捕获异常处理：记录后交给默认处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LogSwitch.error("CrashHandler", t.getName() + ": " + Log.getStackTraceString(e));
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // With no default handler set, the exception is only logged.
        if (handler != null) {
            handler.uncaughtException(t, e);
        }
    }
}
