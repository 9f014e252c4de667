package com.quavador;

/**
 * 本地与云端识别结果的合并规则
 */
public interface IMergeRule {
    /**
     * @param localResult 本地结果，可能为null
     * @param cloudResult 云端结果，可能为null
     * @return 交给调用方的结果
     */
    AIResult mergeResult(AIResult localResult, AIResult cloudResult);
}
