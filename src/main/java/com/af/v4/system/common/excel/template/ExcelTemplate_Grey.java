package com.af.v4.system.common.excel.template;

import com.af.v4.system.common.excel.constant.ExcelConstant;

/**
 * 灰色表头的默认格式
 */
public class ExcelTemplate_Grey implements ExcelConstant {
}
