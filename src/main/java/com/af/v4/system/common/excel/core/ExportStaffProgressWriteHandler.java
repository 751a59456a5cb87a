/*
 * Logs the progress of a write by counting data rows as EasyExcel finishes them. init must run
 * before writing, to set the expected total and reset the counters. afterRowDispose then skips
 * head rows, counts the rest, and logs whenever a new tenth is reached or the last row is written.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.write.handler.RowWriteHandler;
import com.alibaba.excel.write.handler.context.RowWriteHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 导出进度：按数据行计数，每写完一成数据及最后一行时报告进度。每次导出使用新的实例。
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ExportStaffProgressWriteHandler implements RowWriteHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportStaffProgressWriteHandler.class);

    private int dataSize;
    private String taskName;
    private String userId;
    /**
     * 已写入的数据行数
     */
    private int written;
    /**
     * 已报告到的成数（0-10）
     */
    private int reportedTenth;

    public void init(int dataSize, String taskName, String userId) {
        this.dataSize = dataSize;
        this.taskName = taskName;
        this.userId = userId;
        this.written = 0;
        this.reportedTenth = 0;
    }

    @Override
    public void afterRowDispose(RowWriteHandlerContext context) {
        if (Boolean.TRUE.equals(context.getHead())) {
            return;
        }
        written++;
        // Multiplying as long avoids int overflow; dataSize must be above zero. With 3 rows, rows
        // 1, 2 and 3 give tenths 3, 6 and 10, so each one logs, at 33%, 66% and 100%.
        int tenth = (int) (written * 10L / dataSize);
        if (tenth > reportedTenth || written == dataSize) {
            reportedTenth = tenth;
            LOGGER.info("导出进度：任务={}，用户={}，已写入 {}/{} 行，{}%",
                    taskName, userId, written, dataSize, written * 100L / dataSize);
        }
    }
}
