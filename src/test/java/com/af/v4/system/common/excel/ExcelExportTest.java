/*
 * Exercises ExcelService end to end through a real Spring context whose file root is a per-test
 * temporary folder. Each test starts the prod context and calls one export path. It then opens the
 * produced bytes or file with POI and checks titles, cell text and types, styles, sheet layout or
 * progress logging. Exported files are located from the returned URL by openExport.
 */
package com.af.v4.system.common.excel;

import static com.af.v4.system.common.excel.ExcelTestSupport.openExport;
import static com.af.v4.system.common.excel.ExcelTestSupport.row;
import static com.af.v4.system.common.excel.ExcelTestSupport.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.excel.service.ExcelService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletResponse;

class ExcelExportTest {

    /**
     * JUnit creates a new temporary folder for each test, so exports never see each other's files.
     */
    @TempDir
    Path root;
    private AnnotationConfigApplicationContext context;
    private ExcelService excelService;

    @BeforeEach
    void start() {
        // The second argument is the active profile, as the dev context below shows.
        context = ExcelTestSupport.start(root, "prod");
        excelService = context.getBean(ExcelService.class);
    }

    @AfterEach
    void stop() {
        // Each test gets a new context, and closing it releases that context's beans.
        context.close();
    }

    @Test
    void exportExcelSendsAnAttachmentWithGreyTitlesAndSharedStyles() throws Exception {
        List<Object> rows = new ArrayList<>();
        // Account numbers have 19 digits, so every row exercises the text path for long numbers.
        for (int i = 0; i < 300; i++) {
            rows.add(row("name", "用户" + i, "account", 6222020200112233445L + i, "count", 12L, "amount", new BigDecimal("2.30")));
        }
        MockHttpServletResponse response = new MockHttpServletResponse();

        ExcelService.exportExcel(rows, new JSONArray(List.of("姓名", "账号", "数量", "金额")), "用户", response);

        // "用户" percent-encoded in UTF-8, followed by an underscore and the rest of the generated
        // name.
        assertTrue(response.getHeader("Content-Disposition").startsWith("attachment; filename=%E7%94%A8%E6%88%B7_"));
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            // This narrow export comes out in the .xls format.
            assertInstanceOf(HSSFWorkbook.class, workbook);
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals(List.of("姓名", "账号", "数量", "金额"), texts(sheet.getRow(0)));
            // "2.30" keeps its trailing zero because BigDecimal is written as plain text.
            assertEquals(List.of("用户0", "6222020200112233445", "12", "2.30"), texts(sheet.getRow(1)));
            // getLastRowNum is zero-based: title row 0 plus 300 data rows ends at 300.
            assertEquals(300, sheet.getLastRowNum());
            // 超过15位的数字按文本写出，其余按数字
            assertEquals(CellType.STRING, sheet.getRow(1).getCell(1).getCellType());
            assertEquals(CellType.NUMERIC, sheet.getRow(1).getCell(2).getCellType());
            CellStyle title = sheet.getRow(0).getCell(0).getCellStyle();
            assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(), title.getFillForegroundColor());
            assertTrue(workbook.getFontAt(title.getFontIndex()).getBold());
            // 相同样式共用，不随单元格数增长
            assertTrue(workbook.getNumCellStyles() < 50, "styles: " + workbook.getNumCellStyles());
        }
    }

    @Test
    void exportTemplateFillsXlsAndXlsxTemplatesAndRefusesEmptyData() throws Exception {
        // The amounts are given as strings and appear in the filled cells exactly as given.
        List<Object> data = List.of(row("name", "张三", "amount", "12.5"), row("name", "李四", "amount", "8"));
        for (String template : List.of("/excel/demo_template.xls", "/excel/demo_template.xlsx")) {
            MockHttpServletResponse response = new MockHttpServletResponse();

            ExcelService.exportTemplate(data, "演示", template, response);

            try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray()))) {
                // The output format follows the template: .xlsx gives XSSF and .xls gives HSSF.
                assertEquals(template.endsWith(".xlsx"), workbook instanceof XSSFWorkbook, template);
                Sheet sheet = workbook.getSheetAt(0);
                // Data starts at row 1 of the filled sheet.
                assertEquals(List.of("张三", "12.5"), texts(sheet.getRow(1)), template);
                assertEquals(List.of("李四", "8"), texts(sheet.getRow(2)), template);
            }
        }
        assertThrows(IllegalArgumentException.class, () -> ExcelService.exportTemplate(
                Collections.emptyList(), "演示", "/excel/demo_template.xls", new MockHttpServletResponse()));
    }

    @Test
    void exportExcelToServerNumbersRowsFormatsSlotsAndMasksFields() throws Exception {
        List<Object> rows = List.of(
                row("name", "张三", "phone", "13812345678", "gender", "1", "money", 2.345),
                row("name", "李四", "phone", "13987654321", "gender", "9", "money", "--"));
        // "序号" sits second among the titles although the rows have no such field; the expected
        // rows show it filled with 1 and 2, while the other values keep their order.
        JSONArray headList = new JSONArray(List.of("姓名", "序号", "电话", "性别", "金额"));
        // The badge slot maps 性别 values through the "gender" dictionary, and towDecimal shows two
        // decimals.
        JSONObject queryParams = new JSONObject()
                .put("columnJson", new JSONArray()
                        .put(new JSONObject().put("title", "性别").put("slotType", "badge").put("slotKeyMap", "gender"))
                        .put(new JSONObject().put("title", "金额").put("slotType", "towDecimal")))
                .put("fieldsToDesensitize", new JSONObject().put("Phone", "MOBILE_PHONE"));

        // The extra header line takes row 0, which pushes the titles to row 1 and the data to row
        // 2.
        String url = excelService.exportExcelToServer(rows, headList, "用户", List.of("单位：元"), queryParams);

        try (Workbook workbook = openExport(root, url)) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("单位：元", sheet.getRow(0).getCell(0).getStringCellValue());
            // CustomCellStyleHandler left-aligns custom header rows.
            assertEquals(HorizontalAlignment.LEFT, sheet.getRow(0).getCell(0).getCellStyle().getAlignment());
            assertEquals(List.of("姓名", "序号", "电话", "性别", "金额"), texts(sheet.getRow(1)));
            // "1" becomes "男" through the dictionary and 2.345 is shown as "2.34". The phone is
            // masked even though the field was given as "Phone" with strategy "MOBILE_PHONE".
            assertEquals(List.of("张三", "1", "138****5678", "男", "2.34"), texts(sheet.getRow(2)));
            // Values outside the dictionary ("9") and non-numeric amounts ("--") pass through
            // unchanged.
            assertEquals(List.of("李四", "2", "139****4321", "9", "--"), texts(sheet.getRow(3)));
        }

        // 非 prod 环境下字典值原样导出
        try (AnnotationConfigApplicationContext dev = ExcelTestSupport.start(root, "dev")) {
            String devUrl = dev.getBean(ExcelService.class).exportExcelToServer(rows, headList, "用户", List.of(), queryParams);
            try (Workbook workbook = openExport(root, devUrl)) {
                // With no header line the data starts at row 1, and column 3 is 性别.
                assertEquals("1", workbook.getSheetAt(0).getRow(1).getCell(3).getStringCellValue());
            }
        }
    }

    @Test
    void exportExcelToServerAddsTheExportTimeChoosesTheTypeAndRefusesBadInput() throws Exception {
        List<Object> rows = List.of(row("name", "张三", "phone", "13812345678"));
        JSONArray headList = new JSONArray(List.of("姓名", "电话"));

        // The three-argument overload adds an export-time line above the titles.
        try (Workbook workbook = openExport(root, excelService.exportExcelToServer(rows, headList, "用户"))) {
            assertTrue(workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue().startsWith("导出时间："));
            assertEquals(List.of("姓名", "电话"), texts(workbook.getSheetAt(0).getRow(1)));
        }

        JSONArray wideHead = new JSONArray();
        for (int i = 0; i < 256; i++) {
            wideHead.put("列" + i);
        }
        // 256 titles make the service switch to .xlsx.
        assertTrue(excelService.exportExcelToServer(rows, wideHead, "宽表").endsWith(".xlsx"));

        // A name that climbs out of the export folder is refused, and the service wraps the
        // IllegalArgumentException in a RuntimeException.
        RuntimeException outside = assertThrows(RuntimeException.class,
                () -> excelService.exportExcelToServer(rows, headList, "../x"));
        assertInstanceOf(IllegalArgumentException.class, outside.getCause());

        JSONObject unknownMask = new JSONObject().put("fieldsToDesensitize", new JSONObject().put("phone", "no_such_type"));
        // An unknown masking strategy fails in SensitiveDataEnhancer and reaches the caller
        // wrapped the same way.
        RuntimeException unmasked = assertThrows(RuntimeException.class,
                () -> excelService.exportExcelToServer(rows, headList, "用户", List.of(), unknownMask));
        assertInstanceOf(IllegalArgumentException.class, unmasked.getCause());
    }

    @Test
    void exportExcelToServerByFieldListPicksColumnsAndSplitsSheets() throws Exception {
        List<Object> rows = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            rows.add(row("id", i, "name", "用户" + i, "age", 20 + i));
        }

        // Each entry is field:title, so id is not exported; the last argument is the number of
        // rows per sheet.
        String url = excelService.exportExcelToServerByFieldList(rows, new JSONArray(List.of("name:姓名", "age:年龄")), "用户", 2);

        try (Workbook workbook = openExport(root, url)) {
            // Five rows at two per sheet give sheets of 2, 2 and 1 rows, named Sheet0 to Sheet2.
            assertEquals(3, workbook.getNumberOfSheets());
            int[] sizes = {2, 2, 1};
            for (int s = 0; s < 3; s++) {
                Sheet sheet = workbook.getSheetAt(s);
                assertEquals("Sheet" + s, sheet.getSheetName());
                assertEquals(List.of("姓名", "年龄"), texts(sheet.getRow(0)));
                assertEquals(sizes[s], sheet.getLastRowNum());
            }
            assertEquals(List.of("用户5", "25"), texts(workbook.getSheetAt(2).getRow(1)));
        }
    }

    @Test
    void asyncExportExcelToServerWritesTheRowsAndReportsProgress() throws Exception {
        List<Object> rows = List.of(row("name", "张三"), row("name", "李四"), row("name", "王五"));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The progress log is captured from System.err, which the finally block restores even if
        // the export throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        String url;
        try {
            url = excelService.asyncExportExcelToServer(rows, new JSONArray(List.of("姓名")), "任务", List.of(), "task-1", "u1");
        } finally {
            System.setErr(err);
        }

        assertTrue(url.startsWith(ExcelTestSupport.DOWNLOAD_PREFIX + "/EXCEL/任务_"), url);
        try (Workbook workbook = openExport(root, url)) {
            // There are no header lines, so row 3 is the third data row.
            assertEquals(List.of("王五"), texts(workbook.getSheetAt(0).getRow(3)));
        }
        String progress = log.toString(StandardCharsets.UTF_8);
        // 1 of 3 rows gives 100/3 = 33 by integer division.
        assertTrue(progress.contains("任务=task-1，用户=u1，已写入 1/3 行，33%"), progress);
        assertTrue(progress.contains("已写入 3/3 行，100%"), progress);
        // Head rows are not counted, so the count never goes past the total.
        assertTrue(!progress.contains("4/3"), progress);
    }
}
