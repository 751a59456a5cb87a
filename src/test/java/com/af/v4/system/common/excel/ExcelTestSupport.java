/*
 * Shared helpers for the Excel tests. start boots a Spring context over the whole common package,
 * using settings that point the file root at a test directory and the dictionary at a classpath
 * file. xlsx writes test workbooks in memory, row builds ordered maps for expected results, and
 * openExport and texts read exported files back.
 */
package com.af.v4.system.common.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * 测试辅助：按程序的方式启动 Spring 容器，读写测试用的工作簿
 */
final class ExcelTestSupport {

    /**
     * Also set as file.download-prefix below, so every export URL begins with this value.
     */
    static final String DOWNLOAD_PREFIX = "/dl";

    private ExcelTestSupport() {
    }

    /**
     * The caller owns the returned context and must close it. With no profiles given, the active
     * profiles are set to none.
     */
    static AnnotationConfigApplicationContext start(Path root, String... profiles) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles(profiles);
        // addFirst gives these three settings precedence over any other property source in the
        // environment.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "file.root-path", root.toString(),
                "file.download-prefix", DOWNLOAD_PREFIX,
                "liuli.dict-file", "classpath:liuli-dict.json")));
        context.scan("com.af.v4.system.common");
        // refresh must run before any getBean call; it creates the beans from the scan.
        context.refresh();
        return context;
    }

    /**
     * Arguments alternate key, value: row("name", "张三", "age", "30") gives {name=张三, age=30}, kept
     * in insertion order. An odd count fails with ArrayIndexOutOfBoundsException, and a key that
     * is not a String fails with ClassCastException.
     */
    static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /**
     * 打开下载地址所指的导出文件
     */
    static Workbook openExport(Path root, String url) throws IOException {
        // Only the URL's last segment is used, resolved under root/EXCEL. WorkbookFactory detects
        // whether the file is xls or xlsx.
        return WorkbookFactory.create(root.resolve("EXCEL").resolve(url.substring(url.lastIndexOf('/') + 1)).toFile());
    }

    /**
     * DataFormatter renders each cell as Excel would display it. The row iterator visits only
     * cells that exist, so a missing cell shifts later texts left.
     */
    static List<String> texts(Row row) {
        DataFormatter formatter = new DataFormatter();
        List<String> texts = new ArrayList<>();
        row.forEach(cell -> texts.add(formatter.formatCellValue(cell)));
        return texts;
    }

    /**
     * 写一个单 sheet 的 xlsx，Date 写为日期格式的数字单元格
     */
    static byte[] xlsx(Object[]... rows) throws IOException {
        // Both resources close on exit; the bytes are taken inside the block, after the write.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            // One date style is created once and shared by every Date cell.
            CellStyle dateStyle = workbook.createCellStyle();
            // Without a date format the cell holds only a serial number; this format lets a reader
            // recognise it as a date.
            dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy/m/d h:mm"));
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    Cell cell = row.createCell(c);
                    Object value = rows[r][c];
                    // Dates get the date style, and numbers are stored as doubles, so 30 is saved
                    // as 30.0. Anything else goes through String.valueOf, so null becomes the text
                    // "null".
                    if (value instanceof Date date) {
                        cell.setCellValue(date);
                        cell.setCellStyle(dateStyle);
                    } else if (value instanceof Number number) {
                        cell.setCellValue(number.doubleValue());
                    } else {
                        cell.setCellValue(String.valueOf(value));
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
