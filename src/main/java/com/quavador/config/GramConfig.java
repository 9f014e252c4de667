/*
 * Config for the "cn.gram" core, with no options beyond BaseConfig.
 */
package com.quavador.config;

/**
 * 语法识别的配置
 */
public final class GramConfig extends BaseConfig {

    public GramConfig() {
        super.setCoreType("cn.gram");
    }
}
