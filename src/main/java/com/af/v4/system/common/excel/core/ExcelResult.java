/*
 * Holds the rows a listener collects; the getter returns the live list, so listeners append to it
 * directly.
 */
package com.af.v4.system.common.excel.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 导入结果
 */
public class ExcelResult<T> {

    /**
     * 读取到的数据
     */
    private final List<T> list = new ArrayList<>();

    public List<T> getList() {
        return list;
    }
}
