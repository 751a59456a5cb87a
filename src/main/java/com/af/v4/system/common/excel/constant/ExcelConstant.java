package com.af.v4.system.common.excel.constant;

/**
 * 自定义格式常量
 */
public interface ExcelConstant {
}
