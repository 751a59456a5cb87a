package com.af.v4.system.common.core.enums;

/**
 * 运行环境
 */
public enum EnvType {
    /**
     * 生产环境
     */
    PROD,
    /**
     * 开发环境
     */
    DEV
}
