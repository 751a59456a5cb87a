package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.string.StringStringConverter;

/**
 * String类型转换：文本单元格读写
 */
public class StringConverter extends StringStringConverter {
}
