/*
 * Gathers static helpers used across the SDK: resource directory and asset copying, random
 * numbers, the device id, network state, a test-environment check and UTF-8 decoding.
 * getResourceDir is the common base directory: copyResource writes into it, and other classes
 * build file paths from it.
 */
package com.quavador.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public final class Util {
    private static final Random random = new Random();

    /**
     * 资源目录：应用私有目录下的 quavador
     */
    public static String getResourceDir(Context context) {
        File dir = new File(context.getFilesDir(), "quavador");
        // The result of mkdirs is ignored; an existing directory is fine, and every caller gets
        // the path either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 将assets中的资源拷贝到资源目录
     *
     * @return 0 成功，-1 资源不存在或拷贝失败
     */
    public static int copyResource(Context context, String resName) {
        return copyResource(context, resName, null);
    }

    /**
     * 将assets中的资源拷贝到资源目录，rename不为空时以rename为文件名
     *
     * @return 0 成功，-1 资源不存在或拷贝失败
     */
    public static int copyResource(Context context, String resName, String rename) {
        // A null or empty name fails without touching any files.
        if (TextUtils.isEmpty(resName)) {
            return -1;
        }
        File dest = new File(getResourceDir(context), TextUtils.isEmpty(rename) ? resName : rename);
        // The asset is opened before the output file, so a missing asset fails before anything is
        // created; an existing file with the same name is overwritten.
        try (InputStream in = context.getAssets().open(resName);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return 0;
        } catch (IOException e) {
            LogSwitch.warn("Util", "copy resource " + resName + " failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * @return 指定位数的随机正数
     */
    public static long generateRandom(int digits) {
        // Covers every number with the given count of digits, e.g. digits 4 gives min 1000 and a
        // result from 1000 to 9999. A digits value of 0 or less makes min 0, so the result is 0.
        long min = (long) Math.pow(10, digits - 1);
        return min + (long) (random.nextDouble() * (min * 9));
    }

    /**
     * 设备标识，无法获取时为空串
     */
    public static String getDid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Never returns null.
        return id == null ? "" : id;
    }

    /**
     * 网络质量：2 WIFI，1 其他网络，0 无网络
     */
    public static int getNetworkQuality(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected type other than WIFI, such as mobile data, counts as 1.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
    }

    public static boolean isWifiConnected(Context context) {
        return getNetworkQuality(context) == 2;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * 单元测试（Robolectric）环境下为true
     */
    public static boolean isUnitTesting() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    /**
     * UTF-8解码，去掉首尾空白与结尾的'\0'
     */
    public static String newUTF8String(byte[] data) {
        // String.trim removes every leading and trailing character up to U+0020, which covers the
        // zero padding of fixed-size buffers such as the one in AIEngine.getParam.
        return new String(data, StandardCharsets.UTF_8).trim();
    }
}
