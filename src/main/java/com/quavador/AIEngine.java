/*
 * Wraps one native engine instance: create stores the native handle (0 on failure), and each
 * instance method passes that stored handle to a static native function. Results come back through
 * the callback given to start, tagged with the recordId that start returns. destroy releases the
 * engine and clears the handle. The static ai_mic functions work on their own microphone handle
 * and do not use the engine handle.
 */
package com.quavador;

import android.content.Context;

import com.quavador.common.Util;

/**
 * JNI binding of the native speech engine (library "aiengine"). One instance holds one native
 * engine handle; results come back through {@link aiengine_callback#run}.
 */
public class AIEngine {

    /**
     * aiengine_opt 选项：网络状态
     */
    private static final int OPT_NETWORK = 2;
    /**
     * aiengine_opt 选项：查询引擎参数
     */
    private static final int OPT_GET_PARAM = 3;

    static {
        // loadLibrary throws if the library cannot be loaded, so the flag is set to 1 only after a
        // successful load.
        System.loadLibrary("aiengine");
        EngineConfig.loadedFlag = 1;
    }

    /**
     * 引擎结果回调
     */
    public interface aiengine_callback {
        /**
         * @param recordId 结果所属的recordId
         * @param type     AIConstant.AIENGINE_MESSAGE_TYPE_JSON 或 AIENGINE_MESSAGE_TYPE_BIN
         * @param data     结果数据
         * @param size     data中有效的字节数
         */
        int run(byte[] recordId, int type, byte[] data, int size);
    }

    /**
     * Native engine handle shared by all instance methods; it is 0 before create, after a failed
     * create and after destroy.
     */
    private long handle;

    /**
     * 创建引擎
     *
     * @return 引擎句柄，0表示失败
     */
    public long create(String config, Context context) {
        handle = aiengine_new(config, context);
        return handle;
    }

    /**
     * 开始一次会话
     *
     * @return recordId，null表示失败
     */
    public String start(String params, aiengine_callback callback) {
        // The returned recordId is the same id the callback later receives with each result of
        // this session.
        return aiengine_start(handle, params, callback);
    }

    public void feed(byte[] data, int size) {
        aiengine_feed(handle, data, size);
    }

    public void feed(byte[] data) {
        // Feeds the whole array, so the array must not be null.
        feed(data, data.length);
    }

    public void stop() {
        aiengine_stop(handle);
    }

    public void cancel() {
        aiengine_cancel(handle);
    }

    public void destroy() {
        aiengine_delete(handle);
        // Cleared so that getHandle reports that no engine is held.
        handle = 0;
    }

    /**
     * 发送网络状态
     */
    public void opt(byte[] state) {
        aiengine_opt(handle, OPT_NETWORK, state, state.length);
    }

    /**
     * 查询引擎参数
     *
     * @return 参数值，引擎不支持时为null
     */
    public String getParam(int key) {
        // The key travels as decimal text at the start of a zero-filled 1024-byte buffer, e.g. key
        // 7 becomes the single byte "7" followed by zeros; the engine writes its answer back into
        // the same buffer.
        byte[] buff = new byte[1024];
        byte[] k = String.valueOf(key).getBytes();
        System.arraycopy(k, 0, buff, 0, k.length);
        if (aiengine_opt(handle, OPT_GET_PARAM, buff, buff.length) == -1) {
            return null;
        }
        // Decoding trims the zero bytes that remain after the engine's answer.
        return Util.newUTF8String(buff);
    }

    public long getHandle() {
        return handle;
    }

    private static native long aiengine_new(String config, Context context);

    private static native String aiengine_start(long handle, String params, aiengine_callback callback);

    private static native int aiengine_feed(long handle, byte[] data, int size);

    private static native int aiengine_stop(long handle);

    private static native int aiengine_cancel(long handle);

    private static native int aiengine_delete(long handle);

    /**
     * 引擎选项：5 上传事件，10 查询授权，11 激活授权。应答写回buffer。
     *
     * @return -1表示不支持该选项
     */
    public static native int aiengine_opt(long handle, int opt, byte[] buffer, int size);

    /**
     * Microphone functions take the handle returned by ai_mic_new rather than the engine handle.
     */
    public static native long ai_mic_new(String config);

    public static native int ai_mic_connect(long micHandle);

    public static native int ai_mic_start(long micHandle);

    public static native int ai_mic_read(long micHandle, byte[] buffer, int size);

    public static native int ai_mic_stop(long micHandle);
}
