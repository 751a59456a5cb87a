/*
 * Converts Long values for Excel: long numbers are written as text and short ones as numbers, and
 * both numeric and text cells are read back to Long.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.math.BigDecimal;

/**
 * 基本数字类型转换：超过15位的数字按文本写出，避免 Excel 丢失精度
 */
public class ExcelBigNumberConvert implements Converter<Long> {

    /**
     * Largest digit count that is still written as a number.
     */
    private static final int MAX_LENGTH = 15;

    @Override
    public Class<Long> supportJavaTypeKey() {
        return Long.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public Long convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        if (cellData.getType() == CellDataTypeEnum.NUMBER) {
            // The fractional part is dropped, so 12.9 reads as 12.
            return cellData.getNumberValue().longValue();
        }
        return Long.valueOf(cellData.getStringValue().trim());
    }

    @Override
    public WriteCellData<Object> convertToExcelData(Long value, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        // Counts digits without the sign: 6222020200112233445 has 19 digits and becomes text,
        // while 12 has 2 and stays numeric. Long.MIN_VALUE keeps its minus sign through Math.abs,
        // but it still exceeds 15 characters.
        if (String.valueOf(Math.abs(value)).length() > MAX_LENGTH) {
            return new WriteCellData<>(String.valueOf(value));
        }
        return new WriteCellData<>(BigDecimal.valueOf(value));
    }
}
