package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 识别引擎相关回调接口
 */
public interface AILocalGrammarListener {

    /**
     * 初始化回调接口，返回引擎初始化结果
     *
     * @param type 初始化结果
     */
    void onInit(int type);

    /**
     * 错误回调接口
     *
     * @param error
     */
    void onError(AIError error);

    /**
     * 更新资源完成回调
     *
     * @param id       语法id
     * @param fileType 文件类型
     */
    void onUpdateCompleted(String id, String fileType);

}
