/*
 * Runnable demo of the export and import round trip. It starts an annotation-driven Spring context
 * over the common packages with the prod profile. It then exports two rows to the file server,
 * with a dictionary-mapped badge column, a two-decimal amount column and a masked phone column.
 * Finally it derives the local path of the written file from the returned URL, reads the file back
 * through a table mapping and prints the result.
 */
package com.af.v4.system.common.excel;

import com.af.v4.system.common.excel.service.ExcelService;
import com.af.v4.system.common.file.utils.FilePathUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * 示例：启动 Spring 容器，导出几行数据到文件服务器，再按 v3 映射读回
 */
public class ExcelExample {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Set before refresh so that beans see the prod profile, under which dictionary values
            // are exported as labels.
            context.getEnvironment().setActiveProfiles("prod");
            // 默认值，-D 系统属性可覆盖
            context.getEnvironment().getPropertySources().addLast(
                    new MapPropertySource("example", Map.of("liuli.dict-file", "classpath:liuli-dict.json")));
            context.scan("com.af.v4.system.common");
            context.refresh();
            ExcelService excelService = context.getBean(ExcelService.class);

            List<Object> rows = new ArrayList<>();
            rows.add(row("张三", "13812345678", "1", 12.345));
            rows.add(row("李四", "13987654321", "2", 7.5));
            // "序号" has no field in the rows; the tests show it filled with running numbers.
            JSONArray headList = new JSONArray(List.of("序号", "姓名", "电话", "性别", "金额"));
            JSONObject queryParams = new JSONObject()
                    .put("columnJson", new JSONArray()
                            .put(new JSONObject().put("title", "性别").put("slotType", "badge").put("slotKeyMap", "gender"))
                            .put(new JSONObject().put("title", "金额").put("slotType", "towDecimal")))
                    .put("fieldsToDesensitize", new JSONObject().put("phone", "mobile_phone"));

            String url = excelService.exportExcelToServer(rows, headList, "用户", new ArrayList<>(), queryParams);
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            // The returned URL ends in the file name, and the file is stored under the EXCEL type
            // folder.
            String path = context.getBean(FilePathUtil.class).getFileFullPathByServer("EXCEL", fileName);
            System.out.println("下载地址：" + url);
            System.out.println("本地文件：" + path);

            // The entry names a table and maps field names to the column titles written above.
            JSONArray config = new JSONArray().put(new JSONObject()
                    .put("tablename", "t_user")
                    .put("data", new JSONObject().put("name", "姓名").put("phone", "电话").put("gender", "性别").put("money", "金额")));
            System.out.println(excelService.readExcelByV3Json(path, config, false).toString(2));
        }
    }

    /**
     * LinkedHashMap keeps the fields in the same order as the titles.
     */
    private static Map<String, Object> row(String name, String phone, String gender, double money) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("phone", phone);
        row.put("gender", gender);
        row.put("money", money);
        return row;
    }
}
