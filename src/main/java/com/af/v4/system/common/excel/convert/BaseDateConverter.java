/*
 * Maps java.time values to and from text cells, using one fixed pattern per type. Each subclass
 * passes its class, a pattern and a TemporalQuery, and the constructor compiles the pattern once.
 * Reading parses the trimmed cell text with that pattern and the query builds the target type.
 * Writing formats the value with the same pattern, so a written cell reads back unchanged. The
 * three nested classes cover date-time, date and time.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQuery;

/**
 * 基本日期转换：按固定格式的文本写出与读取
 */
public abstract class BaseDateConverter<T extends TemporalAccessor> implements Converter<T> {

    private final Class<T> type;
    private final DateTimeFormatter formatter;
    /**
     * Turns the parsed fields into T, as LocalDate::from does for dates.
     */
    private final TemporalQuery<T> query;

    protected BaseDateConverter(Class<T> type, String pattern, TemporalQuery<T> query) {
        this.type = type;
        this.formatter = DateTimeFormatter.ofPattern(pattern);
        this.query = query;
    }

    @Override
    public Class<T> supportJavaTypeKey() {
        return type;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public T convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        // Text must match the pattern exactly: with "yyyy-MM-dd", "2024-05-01" parses, while
        // "2024-5-1" throws DateTimeParseException because MM needs two digits.
        return formatter.parse(cellData.getStringValue().trim(), query);
    }

    @Override
    public WriteCellData<Object> convertToExcelData(T value, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        // The pattern may only use fields the type has, which each subclass keeps by pairing its
        // type with a matching pattern.
        return new WriteCellData<>(formatter.format(value));
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static class LocalDateTimeConverter extends BaseDateConverter<LocalDateTime> {
        public LocalDateTimeConverter() {
            super(LocalDateTime.class, "yyyy-MM-dd HH:mm:ss", LocalDateTime::from);
        }
    }

    /**
     * yyyy-MM-dd
     */
    public static class LocalDateConverter extends BaseDateConverter<LocalDate> {
        public LocalDateConverter() {
            super(LocalDate.class, "yyyy-MM-dd", LocalDate::from);
        }
    }

    /**
     * HH:mm:ss
     */
    public static class LocalTimeConverter extends BaseDateConverter<LocalTime> {
        public LocalTimeConverter() {
            super(LocalTime.class, "HH:mm:ss", LocalTime::from);
        }
    }
}
