/*
 * Config for the "cn.wakeup" core; only the resource path is set, through BaseConfig.
 */
package com.quavador.config;

/**
 * 唤醒配置
 * 此处配置唤醒的资源
 */
public final class WakeupConfig extends BaseConfig {

    public WakeupConfig() {
        setCoreType("cn.wakeup");
    }
}
