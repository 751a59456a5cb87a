/*
 * Reads and writes a single Character as a text cell: reading keeps only the first character of
 * the cell text, and writing puts the character out as a one-letter string.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

/**
 * Character类型转换
 */
public class CharacterConverter implements Converter<Character> {

    @Override
    public Class<Character> supportJavaTypeKey() {
        return Character.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public Character convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        String value = cellData.getStringValue();
        // A null or empty cell gives null; "abc" gives 'a' and the rest is dropped.
        return value == null || value.isEmpty() ? null : value.charAt(0);
    }

    @Override
    public WriteCellData<Object> convertToExcelData(Character value, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        return new WriteCellData<>(String.valueOf(value));
    }
}
