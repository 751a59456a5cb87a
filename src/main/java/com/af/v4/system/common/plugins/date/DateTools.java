/*
 * Formats the current time as text.
 */
package com.af.v4.system.common.plugins.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 日期工具
 */
public class DateTools {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getNow2() {
        // Uses the system default time zone and a 24-hour clock.
        return LocalDateTime.now().format(DATE_TIME);
    }
}
