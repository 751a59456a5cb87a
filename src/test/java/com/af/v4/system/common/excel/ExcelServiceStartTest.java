/*
 * Starts the context the way the program does. It checks that one ExcelService bean also serves as
 * IExcelServiceProxy and that an export lands under the configured file root. It also checks that
 * the returned URL is the download prefix, then the EXCEL folder, then the file name.
 */
package com.af.v4.system.common.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.proxy.excel.IExcelServiceProxy;
import com.af.v4.system.common.excel.service.ExcelService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ExcelServiceStartTest {

    @Test
    void contextCreatesExcelServiceThatExportsUnderTheFileRoot(@TempDir Path root) {
        try (AnnotationConfigApplicationContext context = ExcelTestSupport.start(root)) {
            ExcelService excelService = context.getBean(ExcelService.class);
            // assertSame proves a single instance answers both lookups, not two beans of the same
            // class.
            assertSame(excelService, context.getBean(IExcelServiceProxy.class));

            String url = excelService.exportExcelToServer(
                    List.of(ExcelTestSupport.row("name", "张三")), new JSONArray(List.of("姓名")), "start");

            // Only the last URL segment names the file; everything before it comes from
            // configuration.
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            // With DOWNLOAD_PREFIX "/dl" this reads "/dl/EXCEL/start_…xls".
            assertEquals(ExcelTestSupport.DOWNLOAD_PREFIX + "/EXCEL/" + fileName, url);
            // The name passed in ("start") becomes the file's prefix, followed by "_", and the
            // file is written as .xls.
            assertTrue(fileName.startsWith("start_") && fileName.endsWith(".xls"), fileName);
            // The file sits in root/EXCEL, the same folder the URL names, and openExport resolves
            // the same way.
            assertTrue(Files.isRegularFile(root.resolve("EXCEL").resolve(fileName)));
        }
    }
}
