/*
 * Converts a read spreadsheet cell to a String through EasyExcel's string-number conversion. When
 * the cell is typed DATE, or POI recognizes its format as a date format, it first rewrites the
 * cell's format pattern in place to "yyyy-MM-dd HH:mm:ss", so the inherited conversion formats the
 * value with that pattern.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.string.StringNumberConverter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.DataFormatData;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * 自定义日期转换
 *
 */
public class NumberToDateConverter extends StringNumberConverter {
    @Override
    public String convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        DataFormatData dataFormatData = cellData.getDataFormatData();
        boolean isDateCell = CellDataTypeEnum.DATE == cellData.getType();
        Short formatIndex = dataFormatData != null ? dataFormatData.getIndex() : null;
        String formatStr = dataFormatData != null ? dataFormatData.getFormat() : null;
        // Both index and pattern must be present; a cell with no format data counts as a date only
        // through its DATE type.
        boolean isDateFormat = formatIndex != null && formatStr != null && DateUtil.isADateFormat(formatIndex, formatStr);

        // 判断如果单元格类型为 DATE 或者是日期格式，则修改格式化字符串为 "yyyy-MM-dd HH:mm:ss"
        if ((isDateCell || isDateFormat) && dataFormatData != null) {
            // 修改格式化
            dataFormatData.setFormat("yyyy-MM-dd HH:mm:ss");
        }
        // The superclass reads the same format object that was just changed, so the rewrite must
        // happen before this call.
        return super.convertToJavaData(cellData, contentProperty, globalConfiguration);
    }
}
