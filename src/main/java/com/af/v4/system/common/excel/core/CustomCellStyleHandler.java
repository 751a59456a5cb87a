/*
 * Styles each cell after EasyExcel has produced it, choosing by whether the cell is in the head
 * and by its row within the head. The first customHeadSize head rows are custom header lines, the
 * remaining head rows are column titles, and everything else is data. Settings go onto the cell's
 * style description rather than building POI styles directly.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;

import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * 单元格样式：自定义表头行居左，列标题行灰底加粗居中，标题与数据加细边框。
 * 样式通过 WriteCellStyle 交给 EasyExcel 统一创建，相同的样式只创建一次。
 */
public class CustomCellStyleHandler implements CellWriteHandler {

    /**
     * 自定义表头的行数
     */
    private final int customHeadSize;

    public CustomCellStyleHandler(List<String> customHeadMsg) {
        // A null list means there are no custom header rows.
        this.customHeadSize = customHeadMsg == null ? 0 : customHeadMsg.size();
    }

    @Override
    public void afterCellDispose(CellWriteHandlerContext context) {
        WriteCellData<?> cellData = context.getFirstCellData();
        // Without cell data there is no style to change, so the cell is left as it is.
        if (cellData == null) {
            return;
        }
        WriteCellStyle style = cellData.getOrCreateStyle();
        // A null head flag is treated as a data cell.
        boolean head = Boolean.TRUE.equals(context.getHead());
        // The relative row index counts from the first head row: with one custom line, head row 0
        // is that line and row 1 holds the titles. Returning here also leaves these rows without
        // borders.
        if (head && context.getRelativeRowIndex() < customHeadSize) {
            // 自定义表头行
            style.setHorizontalAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            return;
        }
        if (head) {
            // 列标题行
            style.setHorizontalAlignment(HorizontalAlignment.CENTER);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            style.setFillPatternType(FillPatternType.SOLID_FOREGROUND);
            style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            WriteFont font = new WriteFont();
            font.setBold(true);
            style.setWriteFont(font);
        }
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }
}
