/*
 * Routes log messages of four levels to two sinks controlled by static flags. Each call checks
 * both flags on its own, so a message can go to Logcat, to standard output, to both or to neither.
 */
package com.quavador.common;

import android.util.Log;

/**
 * SDK日志开关。logEnabled 输出到 android.util.Log，printEnabled 输出到标准输出；
 * 两者由 AIConstant.openLog()/closeLog() 打开与关闭。
 */
public final class LogSwitch {
    public static boolean logEnabled = false;
    public static boolean printEnabled = false;

    public static void debug(String tag, String msg) {
        if (logEnabled) {
            Log.d(tag, msg);
        }
        print("D", tag, msg);
    }

    public static void info(String tag, String msg) {
        if (logEnabled) {
            Log.i(tag, msg);
        }
        print("I", tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (logEnabled) {
            Log.w(tag, msg);
        }
        print("W", tag, msg);
    }

    public static void error(String tag, String msg) {
        if (logEnabled) {
            Log.e(tag, msg);
        }
        print("E", tag, msg);
    }

    private static void print(String level, String tag, String msg) {
        if (printEnabled) {
            // Printed lines take the form level/tag: message, e.g. "W/Util: copy resource x
            // failed".
            System.out.println(level + "/" + tag + ": " + msg);
        }
    }
}
