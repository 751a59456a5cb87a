/*
 * Normalizes date-like text cells on read and passes every other string through as it was; writing
 * is inherited unchanged.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.string.StringStringConverter;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本日期转换：yyyy-M-d、yyyy/M/d、yyyy.M.d（可带 H:m 或 H:m:s）的文本统一为 yyyy-MM-dd HH:mm:ss，其它文本原样读取
 */
public class StringToDateConverter extends StringStringConverter {

    /**
     * Group 2 captures the separator and \2 requires the same one again, so "2024-5-1" matches but
     * "2024-5/1" does not; the time part and its seconds are both optional.
     */
    private static final Pattern DATE_TEXT =
            Pattern.compile("(\\d{4})([-/.])(\\d{1,2})\\2(\\d{1,2})(?:\\s+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public String convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        String text = cellData.getStringValue();
        // Matching uses the trimmed text, and matches() needs the whole string; unmatched or
        // invalid text is still returned untrimmed.
        Matcher matcher = text == null ? null : DATE_TEXT.matcher(text.trim());
        if (matcher == null || !matcher.matches()) {
            return text;
        }
        try {
            // Missing time groups count as 0: "2024/5/1" becomes "2024-05-01 00:00:00" and
            // "2024.5.1 8:3" becomes "2024-05-01 08:03:00".
            return LocalDateTime.of(number(matcher, 1), number(matcher, 3), number(matcher, 4),
                    number(matcher, 5), number(matcher, 6), number(matcher, 7)).format(DATE_TIME);
        } catch (DateTimeException e) {
            // 不是有效日期（如 2024-13-40），原样读取
            return text;
        }
    }

    private static int number(Matcher matcher, int group) {
        String value = matcher.group(group);
        return value == null ? 0 : Integer.parseInt(value);
    }
}
