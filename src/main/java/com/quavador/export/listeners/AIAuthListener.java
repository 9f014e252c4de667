package com.quavador.export.listeners;

/**
 * doAuth calls exactly one of these per run, and error is never null.
 */
public interface AIAuthListener {

    /**
     * 授权成功回调
     */
    void onAuthSuccess();

    /**
     * 授权失败回调
     *
     * @param error 错误信息
     */
    void onAuthFailed(String error);
}
