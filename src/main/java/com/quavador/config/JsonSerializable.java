package com.quavador.config;

import org.json.JSONObject;

/**
 * Implemented by configs that serialize themselves into a JSONObject; BaseConfig shows the keyed
 * layout.
 */
public interface JsonSerializable {

    /**
     * 将配置串转化成{@link JSONObject}
     *
     * @return json {@link BaseConfig#toJson()} 中 {@link BaseConfig#params} 当中的参数配置
     */
    JSONObject toJson();
}
