/*
 * Read listener that also hands back the collected ExcelResult once reading ends.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.read.listener.ReadListener;

/**
 * 导入监听，读取完成后给出导入结果
 */
public interface ExcelListener<T> extends ReadListener<T> {

    ExcelResult<T> getExcelResult();
}
