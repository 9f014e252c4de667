/*
 * Holds one engine result with its type, recordId and a last flag; bundleResults builds it from
 * raw callback bytes.
 */
package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.Util;

/**
 * 引擎结果：JSON文本（AIConstant.AIENGINE_MESSAGE_TYPE_JSON）或二进制音频（AIENGINE_MESSAGE_TYPE_BIN）
 */
public class AIResult {
    /**
     * Public and also settable through setLast; bundleResults leaves it false.
     */
    public boolean last;
    private int resultType;
    private String recordId;
    private Object resultObject;

    /**
     * @param type     结果类型
     * @param recordId 结果所属recordId
     * @param data     结果数据，JSON结果转为字符串，二进制结果保留字节
     */
    public static AIResult bundleResults(int type, String recordId, byte[] data) {
        AIResult result = new AIResult();
        result.resultType = type;
        result.recordId = recordId;
        // JSON bytes are decoded and trimmed, so getResultObject returns a String here; every
        // other type keeps the byte array itself.
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            result.resultObject = Util.newUTF8String(data);
        } else {
            result.resultObject = data;
        }
        return result;
    }

    public int getResultType() {
        return resultType;
    }

    public String getRecordId() {
        return recordId;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
