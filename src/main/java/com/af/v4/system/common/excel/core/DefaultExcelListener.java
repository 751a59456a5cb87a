/*
 * Turns untyped rows into field-keyed maps during a read. invokeHeadMap runs first: it maps column
 * indexes to field names by title and can fail when an expected title is absent. Each later invoke
 * copies the mapped columns of one row into a new map and appends it to the result that
 * getExcelResult exposes.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 默认导入监听：按表头标题把每行数据转为以字段名为键的 Map，未映射的列不读取
 */
public class DefaultExcelListener<T> extends AnalysisEventListener<T> implements ExcelListener<T> {

    /**
     * 是否校验表头
     */
    private final boolean isValidate;
    /**
     * key=表头标题,value=字段名
     */
    private final Map<String, Object> headMap;
    /**
     * key=列索引,value=字段名
     */
    private final Map<Integer, String> fieldByIndex = new TreeMap<>();
    private final ExcelResult<T> excelResult = new ExcelResult<>();

    public DefaultExcelListener(boolean isValidate, Map<String, Object> headMap) {
        this.isValidate = isValidate;
        this.headMap = headMap;
    }

    @Override
    public void invokeHeadMap(Map<Integer, String> titles, AnalysisContext context) {
        // Cleared so that a later head row replaces the mapping instead of merging with it.
        fieldByIndex.clear();
        titles.forEach((index, title) -> {
            // Titles are trimmed before lookup, so " 姓名 " matches "姓名"; a null or unknown title
            // leaves its column unread.
            Object field = title == null ? null : headMap.get(title.trim());
            if (field != null) {
                fieldByIndex.put(index, field.toString());
            }
        });
        if (isValidate) {
            // Starts from every expected title and removes each one found; whatever remains is
            // listed in the error, for example "表头缺少列：电话、性别".
            List<String> missing = new ArrayList<>(headMap.keySet());
            titles.values().forEach(title -> missing.remove(title == null ? null : title.trim()));
            if (!missing.isEmpty()) {
                throw new ExcelAnalysisException("表头缺少列：" + String.join("、", missing));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(T data, AnalysisContext context) {
        // Rows must arrive as maps from column index to cell value; anything else fails here with
        // ClassCastException.
        Map<Integer, ?> row = (Map<Integer, ?>) data;
        Map<String, Object> item = new LinkedHashMap<>();
        // A mapped column that is missing from the row still gets its key, with the value null.
        fieldByIndex.forEach((index, field) -> item.put(field, row.get(index)));
        excelResult.getList().add((T) item);
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
    }

    @Override
    public ExcelResult<T> getExcelResult() {
        return excelResult;
    }
}
