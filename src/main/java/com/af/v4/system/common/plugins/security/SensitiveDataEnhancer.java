/*
 * Masks a field value with one of Hutool's built-in masking types, chosen by name.
 */
package com.af.v4.system.common.plugins.security;

import cn.hutool.core.util.DesensitizedUtil;

import java.util.Locale;

/**
 * 数据脱敏
 */
public class SensitiveDataEnhancer {

    /**
     * 按脱敏策略处理字段值
     *
     * @param fieldName 字段名
     * @param value     字段值
     * @param strategy  脱敏策略，DesensitizedType 名称（不区分大小写），如 mobile_phone、chinese_name、id_card
     * @return 脱敏后的值
     */
    public static String applyMaskingStrategy(String fieldName, String value, String strategy) {
        DesensitizedUtil.DesensitizedType type;
        try {
            // Locale.ROOT keeps the upper-casing the same in every locale, so "mobile_phone"
            // always becomes MOBILE_PHONE.
            type = DesensitizedUtil.DesensitizedType.valueOf(strategy.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The error names the field and keeps the original exception as its cause.
            throw new IllegalArgumentException("字段 " + fieldName + " 的脱敏策略不存在：" + strategy, e);
        }
        return DesensitizedUtil.desensitized(value, type);
    }
}
