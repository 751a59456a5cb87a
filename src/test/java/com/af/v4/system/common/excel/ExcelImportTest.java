/*
 * Tests the Excel import paths of ExcelService: a caller-supplied listener, a title-to-field map
 * with optional title checks, a plain head list, and the v3 JSON mapping that splits each row
 * across tables. Each test builds its workbook in memory with ExcelTestSupport.xlsx and reads it
 * back through a fresh Spring context. That context is rooted at a per-test temporary directory
 * and is closed after every test.
 */
package com.af.v4.system.common.excel;

import static com.af.v4.system.common.excel.ExcelTestSupport.row;
import static com.af.v4.system.common.excel.ExcelTestSupport.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.excel.core.DefaultExcelListener;
import com.af.v4.system.common.excel.service.ExcelService;
import com.alibaba.excel.exception.ExcelAnalysisException;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ExcelImportTest {

    @TempDir
    Path root;
    private AnnotationConfigApplicationContext context;
    private ExcelService excelService;

    @BeforeEach
    void start() {
        // A new context per test keeps beans and files from leaking between tests; the @TempDir
        // root is the same one the tests write files into.
        context = ExcelTestSupport.start(root);
        excelService = context.getBean(ExcelService.class);
    }

    @AfterEach
    void stop() {
        context.close();
    }

    @Test
    void importExcelGivesTheCallersListenerResult() throws Exception {
        // The first row is the header. The 30 goes in as a numeric cell, and the assertion below
        // expects it back as the text "30".
        byte[] sheet = xlsx(new Object[]{"姓名", "年龄"}, new Object[]{"张三", 30});

        // The listener's map turns header titles into keys, so the 姓名 column becomes "name" and 年龄
        // becomes "age". The rows come from the listener's own list.
        List<Object> rows = ExcelService.importExcel(new ByteArrayInputStream(sheet),
                new DefaultExcelListener<>(false, Map.of("姓名", "name", "年龄", "age"))).getList();

        assertEquals(List.of(row("name", "张三", "age", "30")), rows);
    }

    @Test
    void importExcelByTitleMapKeysRowsByFieldAndValidatesTitles() throws Exception {
        // 备注 is not in the map, so its column is dropped; only mapped titles appear in each row.
        byte[] sheet = xlsx(new Object[]{"姓名", "备注", "年龄"}, new Object[]{"张三", "x", 30});

        List<Object> rows = excelService.importExcel(new ByteArrayInputStream(sheet),
                Map.<String, Object>of("姓名", "name", "年龄", "age"), true).getList();
        assertEquals(List.of(row("name", "张三", "age", "30")), rows);

        // 电话 is mapped but the sheet has no such title. With false it is silently skipped, leaving
        // only "name". With true the import throws, and the message names the missing title.
        Map<String, Object> withPhone = Map.of("姓名", "name", "电话", "phone");
        assertEquals(List.of(row("name", "张三")),
                excelService.importExcel(new ByteArrayInputStream(sheet), withPhone, false).getList());
        ExcelAnalysisException missing = assertThrows(ExcelAnalysisException.class,
                () -> excelService.importExcel(new ByteArrayInputStream(sheet), withPhone, true));
        assertTrue(missing.getMessage().contains("电话"), missing.getMessage());
    }

    @Test
    void importExcelByHeadListReadsDateCellsAndDateTexts() throws Exception {
        // The date is built in the system zone so its wall-clock text stays 08:30 on any machine.
        Date date = Date.from(LocalDateTime.of(2024, 1, 5, 8, 30).atZone(ZoneId.systemDefault()).toInstant());
        // The first column is a real date cell and the second holds the same moment as text. The
        // third is a number, and the fourth is text with month 13.
        byte[] sheet = xlsx(new Object[]{"日期", "文本日期", "数量", "备注"},
                new Object[]{date, "2024/1/5 8:30", 12.5, "2024/13/5"});

        List<Map<Integer, String>> rows = excelService.importExcel(new ByteArrayInputStream(sheet),
                new JSONArray(List.of("日期", "文本日期", "数量", "备注")));

        // Rows are keyed by column index. Both date forms come out as "yyyy-MM-dd HH:mm:ss", 12.5
        // stays "12.5", and the invalid date text is kept unchanged.
        assertEquals(List.of(Map.of(0, "2024-01-05 08:30:00", 1, "2024-01-05 08:30:00", 2, "12.5", 3, "2024/13/5")), rows);
    }

    @Test
    void readExcelByV3JsonSplitsRowsByTable() throws Exception {
        Path file = root.resolve("users.xlsx");
        // The expected JSON shows the mapping: 姓名 and 电话 fill t_user, 地址 fills t_address, and 备注
        // is not used.
        Files.write(file, xlsx(new Object[]{"姓名", "电话", "地址", "备注"}, new Object[]{"张三", "138", "杭州", "x"}));
        String expected = "[{\"t_user\":{\"name\":\"张三\",\"phone\":\"138\"},\"t_address\":{\"address\":\"杭州\"}}]";

        // The bare name "user.json" is found under impexp/imp on the classpath, the same resource
        // that is loaded directly on the next line.
        JSONArray byFile = excelService.readExcelByV3Json(file.toString(), "user.json", false);
        JSONArray config = new JSONArray(Files.readString(Path.of(getClass().getResource("/impexp/imp/user.json").toURI())));
        JSONArray byConfig = excelService.readExcelByV3Json(file.toString(), config, false);

        assertTrue(new JSONArray(expected).similar(byFile), byFile.toString());
        assertTrue(new JSONArray(expected).similar(byConfig), byConfig.toString());
        // With the third argument set to true, the same file and config give an empty array.
        assertTrue(excelService.readExcelByV3Json(file.toString(), config, true).isEmpty());

        // 应用打成 jar 运行时，映射配置在 jar 内
        Path jar = root.resolve("mapping.jar");
        // The jar holds only impexp/imp/in-jar.json, which is on no other classpath entry. The
        // lookup below can therefore only succeed through the thread's context class loader.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("impexp/imp/in-jar.json"));
            out.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The original loader is restored in finally. Otherwise later code on this thread would
        // keep a loader whose jar has already been closed.
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // The original loader is the parent, so every other class and resource still resolves
        // while the jar is in use.
        try (URLClassLoader inJar = new URLClassLoader(new URL[]{jar.toUri().toURL()}, original)) {
            Thread.currentThread().setContextClassLoader(inJar);
            JSONArray byJar = excelService.readExcelByV3Json(file.toString(), "in-jar.json", false);
            assertTrue(new JSONArray(expected).similar(byJar), byJar.toString());
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }
}
