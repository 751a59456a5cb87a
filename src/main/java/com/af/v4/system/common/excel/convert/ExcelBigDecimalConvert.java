/*
 * Carries BigDecimal values through text cells so that no digit or trailing zero is lost, while
 * still accepting numeric cells when reading.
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
 * 大数字字段类型转换：按原样文本写出，保留全部位数与小数位
 */
public class ExcelBigDecimalConvert implements Converter<BigDecimal> {

    @Override
    public Class<BigDecimal> supportJavaTypeKey() {
        return BigDecimal.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public BigDecimal convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        // Numeric cells already hold a BigDecimal, so it is returned as is; any other cell type is
        // read as text.
        if (cellData.getType() == CellDataTypeEnum.NUMBER) {
            return cellData.getNumberValue();
        }
        // The text is trimmed first, so " 2.30 " parses to 2.30 with scale 2; non-numeric text
        // throws NumberFormatException.
        return new BigDecimal(cellData.getStringValue().trim());
    }

    @Override
    public WriteCellData<Object> convertToExcelData(BigDecimal value, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        // toPlainString never uses an exponent and keeps the scale: 1E+3 becomes "1000" and 2.30
        // stays "2.30".
        return new WriteCellData<>(value.toPlainString());
    }
}
