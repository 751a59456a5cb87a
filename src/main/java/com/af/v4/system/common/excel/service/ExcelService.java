/*
 * Builds Excel files with EasyExcel from lists of map rows and JSON header arrays. The files are
 * either streamed into an HTTP response or written to a server folder, in which case a download
 * URL is returned. It also reads uploaded sheets back into rows or into table-keyed JSON. Every
 * export calls getExcelType before its size check; that call picks XLS or XLSX and leaves a
 * per-thread page size, which the check and branchSheet then read. Rows become cell lists in the
 * assemble methods, where column slots can round numbers, swap dictionary codes for labels and
 * mask strings. Data above the page size is split across several sheets; otherwise one sheet is
 * written with a single doWrite.
 */
package com.af.v4.system.common.excel.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.resource.ClassPathResource;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.NumberUtil;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.proxy.excel.IExcelServiceProxy;
import com.af.v4.system.common.core.proxy.liuli.ILiuLiDictServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.excel.constant.ExcelConstant;
import com.af.v4.system.common.excel.convert.BaseDateConverter;
import com.af.v4.system.common.excel.convert.CharacterConverter;
import com.af.v4.system.common.excel.convert.ExcelBigDecimalConvert;
import com.af.v4.system.common.excel.convert.ExcelBigNumberConvert;
import com.af.v4.system.common.excel.convert.NumberToDateConverter;
import com.af.v4.system.common.excel.convert.StringConverter;
import com.af.v4.system.common.excel.convert.StringToDateConverter;
import com.af.v4.system.common.excel.core.CustomCellStyleHandler;
import com.af.v4.system.common.excel.core.DefaultExcelListener;
import com.af.v4.system.common.excel.core.ExcelListener;
import com.af.v4.system.common.excel.core.ExcelResult;
import com.af.v4.system.common.excel.core.ExportStaffProgressWriteHandler;
import com.af.v4.system.common.excel.template.ExcelTemplate_Grey;
import com.af.v4.system.common.excel.utils.FileUtil;
import com.af.v4.system.common.file.utils.FilePathUtil;
import com.af.v4.system.common.plugins.date.DateTools;
import com.af.v4.system.common.plugins.security.SensitiveDataEnhancer;
import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.exception.ExcelGenerateException;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.alibaba.excel.read.builder.ExcelReaderSheetBuilder;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.alibaba.excel.write.style.column.SimpleColumnWidthStyleStrategy;
import com.alibaba.excel.write.style.row.SimpleRowHeightStyleStrategy;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * excel工具类
 */
@Primary
@Service
public class ExcelService implements IExcelServiceProxy {


    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelService.class);
    /**
     * Set only as a side effect of getExcelType and read by the paging code afterwards, so
     * getExcelType must run before any size comparison or branchSheet call. The value is held per
     * thread, so every export reads the value left by its own getExcelType call.
     */
    private static final ThreadLocal<Integer> pageMaxSize = new ThreadLocal<>();
    /**
     * Static, yet assigned by the constructor; the progress-tracking write overload reads it, so
     * that overload only works once Spring has built this bean.
     */
    private static ObjectFactory<ExportStaffProgressWriteHandler> exportStaffProgressWriteHandlerObjectFactory;

    /**
     * Loads mapping config files from the classpath for readExcelByV3Json.
     */
    private final ResourceLoader resourceLoader;
    /**
     * Gives the server folder for files of kind "EXCEL" and builds their download URLs from a bare
     * file name.
     */
    private final FilePathUtil filePathUtil;

    public ExcelService(ResourceLoader resourceLoader, ObjectFactory<ExportStaffProgressWriteHandler> exportStaffProgressWriteHandlerObjectFactory, FilePathUtil filePathUtil) {

        this.resourceLoader = resourceLoader;
        this.exportStaffProgressWriteHandlerObjectFactory = exportStaffProgressWriteHandlerObjectFactory;
        this.filePathUtil = filePathUtil;
    }

    /**
     * 判断条件。 前提 ：标准的一个Sheet能存储数量在65530，1048570 判断条件是 导出的数据量比最大的小 对于
     * 支持版本的Excel（2003,2007，2010）都没有问题
     * @param dataSize 导出的数据量
     * @param headSize 导出的表头
     */
    private static String getExcelType(int dataSize, int headSize) {
        String type;
        // Both limits must hold for XLS. For example, 1,000 rows with 20 headers give XLS and a
        // 65530-row page, while 1,000 rows with 300 headers, or 70,000 rows with 5 headers, give
        // XLSX and a 1,048,570-row page. The returned text is later passed to
        // ExcelTypeEnum.valueOf, so it must name one of that enum's constants.
        if (dataSize < 65530 && headSize < 256) {
            type = "XLS";
            pageMaxSize.set(65530);
        } else {
            type = "XLSX";
            pageMaxSize.set(1_048_570);
        }
        return type;
    }


    /**
     * 分页导出 建议不同页面 。XSSFWorkbook 和 HSSFWorkbook 的maxRows就不同。
     */
    private static void branchSheet(String sheetName, ExcelWriter writer, List<List<String>> head, List<List<Object>> writeData, List<Object> fillData, int pageSize) {
        int start = 0;

        // A null writeData means fill mode, so the fill list is measured instead. A non-null head
        // writes rows, and a null head fills a template.
        int dataSize = writeData == null ? fillData.size()  : writeData.size();
        // 计算页数
        int sheetCount;
        // Ceiling division. pageSize must be positive, since zero throws ArithmeticException here,
        // outside the try. Example: 150,000 rows with a 65,530 page leave remainder 18,940, so
        // 150,000 / 65,530 = 2 plus 1 gives 3 sheets.
        if (dataSize % pageSize == 0) {
            sheetCount = dataSize / pageSize;
        } else {
            sheetCount = dataSize / pageSize + 1;
        }
        try {
            // 循环判断每一页的开始索引和结束索引
            for (int pageNo = 0; pageNo < sheetCount; pageNo++) {
                // Continuing the example, the pages cover rows 0 to 65,529, then 65,530 to
                // 131,059, then 131,060 to 149,999; the last end is clipped to dataSize.
                int end = (pageNo + 1) * pageSize;
                if (end > dataSize) {
                    end = dataSize;
                }
                if (head != null) {
                    // Each page gets its own sheet number and the name sheetName followed by that
                    // number, such as Sheet0 and Sheet1. Each page repeats the full header.
                    WriteSheet writeSheet =
                            EasyExcel.writerSheet(pageNo, sheetName + pageNo).head(head).build();
                    //设置writeData类型为List<List<Object>>
                    if (writeData != null) {
                        // With a head but no writeData, the sheet is built but nothing is written
                        // to it.
                        writer.write(writeData.subList(start, end), writeSheet);
                    }
                } else {
                    // 注意，fillData多页填充 会有问题
                    WriteSheet writeSheet =
                            EasyExcel.writerSheet(pageNo, sheetName + pageNo).build();
                    writer.fill(fillData.subList(start, end), writeSheet);
                }
                start = end;
            }
        } catch (Exception e) {
            // Any failure while writing or filling a page is rethrown as ExcelGenerateException,
            // with the cause attached.
            throw new ExcelGenerateException(
                    "分页导出错误！如是模板填充导出请确定是否根据文件限制大小提前设置模板页数！",
                    e);
        }
    }

    /**
     * Uses whatever pageMaxSize the last getExcelType call on this thread left behind.
     */
    private static void branchSheet(String sheetName, ExcelWriter writer, List<List<String>> head, List<List<Object>> writeData, List<Object> fillData) {
        // If getExcelType never ran on this thread, get() returns null and the unboxing throws
        // NullPointerException.
        branchSheet(sheetName, writer, head, writeData, fillData, pageMaxSize.get());
    }

    private static void resetResponse(String sheetName, String type, HttpServletResponse response) {
        // The attachment header gets the timestamped name and extension from encodingFilename. The
        // content type set after it is the same for every type.
        String filename = ExcelService.encodingFilename(sheetName, type);
        FileUtil.setAttachmentResponseHeader(response, filename);
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=UTF-8");
    }

    /**
     * Minute-precision stamp in China time, used by encodingFilename. DateTimeFormatter and ZoneId
     * are immutable, so these shared instances serve all threads.
     */
    private static final DateTimeFormatter TS_MINUTE =
            DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    /**
     * 文件名拼接Asia/Shanghai时间戳（精确到分）和UUID前5位，并按类型追加扩展名
     */
    public static String encodingFilename(String baseName, String type) {
        // 直接使用预解析的字段，无需每次 parse
        String ts = ZonedDateTime.now(ZONE).format(TS_MINUTE);                 // yyyyMMddHHmm

        // The first five characters of a dash-free random UUID make two exports in the same minute
        // unlikely to share a name. For example, base "报表" with "XLSX" yields 报表_, a twelve-digit
        // minute stamp, an underscore, five hex characters and .xlsx. Any type other than "XLSX"
        // or "XLS" gets .csv, and a null type throws NullPointerException at equals.
        String shortRand = IdUtil.fastSimpleUUID().substring(0, 5);

        if(type.equals("XLSX"))
            return baseName + "_" + ts + "_" + shortRand + ".xlsx";
        else if(type.equals("XLS"))
            return baseName + "_" + ts + "_" + shortRand + ".xls";
        else
            return baseName + "_" + ts + "_" + shortRand + ".csv";
    }

    /**
     * 读取 导入数据
     *
     * @param is       输入流
     * @param listener 业务监听实现
     */
    public static <T> ExcelResult<T> importExcel(InputStream is, ExcelListener<T> listener) {
        // Reads only the first sheet. The listener collects rows while doRead runs, so its result
        // is complete once doRead returns.
        EasyExcel.read(is, listener).sheet()
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .doRead();
        return listener.getExcelResult();
    }

    /**
     * 准备数据写入Excel并输出
     *
     * @param os          响应输出流
     * @param constants   自定义格式常量类
     * @param hasAppoint  开启
     * @param appointCell 指定单元格坐标（如有多个数组由小到大）
     */
    protected static ExcelWriterBuilder write(String type, OutputStream os,
                                              ExcelConstant constants,
                                              boolean hasStyle,
                                              List<Object> style,
                                              boolean hasAppoint,
                                              List<Object> appointCell) {
        // Delegates with no extra header rows, so CustomCellStyleHandler receives a null list.
        return write(type, os, constants, hasStyle, style, hasAppoint, appointCell, null);
    }

    /**
     * 准备数据写入Excel并输出
     *
     * @param os          响应输出流
     * @param constants   自定义格式常量类
     * @param hasAppoint  开启
     * @param appointCell 指定单元格坐标（如有多个数组由小到大）
     */
    protected static ExcelWriterBuilder write(String type, OutputStream os,
                                              ExcelConstant constants,
                                              boolean hasStyle,
                                              List<Object> style,
                                              boolean hasAppoint,
                                              List<Object> appointCell,
                                              List<String> customHeadMsg) {

        // autoCloseStream(false) leaves the stream open when the writer finishes, so the caller
        // keeps ownership. The servlet stream stays with the response, and file streams are closed
        // by their try-with-resources. type must name an ExcelTypeEnum constant, or valueOf throws
        // IllegalArgumentException.
        return EasyExcel.write(os)
                .autoCloseStream(false)
                // 不要默认的样式 表格会很丑
                .useDefaultStyle(false)
                // 基本数字类型转换
                .registerConverter(new ExcelBigNumberConvert())
                // 大数字字段类型转换
                .registerConverter(new ExcelBigDecimalConvert())
                // String类型转换器
                .registerConverter(new StringConverter())
                // Character类型转换器
                .registerConverter(new CharacterConverter())
                // 基本日期转换
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .excelType(ExcelTypeEnum.valueOf(type))
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                .registerWriteHandler(new CustomCellStyleHandler(customHeadMsg))
                // 列宽和行高设置为默认值 20
                .registerWriteHandler(new SimpleColumnWidthStyleStrategy(20))
                .registerWriteHandler(new SimpleRowHeightStyleStrategy((short) 20, (short) 20));//设置行高
    }

    /**
     * 导出Excel
     * @param dataList  导出数据集
     * @param headList  头数组（按顺序进行展示）
     * @param sheetName sheet名称
     */
    public static void exportExcel(List<Object> dataList,
                                   JSONArray headList,
                                   String sheetName,
                                   HttpServletResponse response) {
        // Default export: no style list, hasStyle true, the grey template constants and no
        // appointed cells.
        exportExcel(dataList, headList, sheetName, null, true, new ExcelTemplate_Grey(), false, null, response);
    }

    /**
     * 导出Excel 自定义样式。
     *
     * @param dataList    导出数据集
     * @param headList    头数组（按顺序进行展示）
     * @param sheetName   sheet名称
     * @param hasStyle    是否有自定义格式常量类
     * @param constant    自定义格式常量对象
     * @param hasAppoint  开启自定单元格颜色
     * @param appointCell 指定单元格坐标（如有多个数组由小到大）
     * @param response    输出流
     */
    public static void exportExcel(List<Object> dataList,
                                   JSONArray headList,
                                   String sheetName,
                                   List<Object> style,
                                   boolean hasStyle,
                                   ExcelConstant constant,
                                   boolean hasAppoint,
                                   List<Object> appointCell,
                                   HttpServletResponse response) {
        // getExcelType must run before the size check below, because it sets pageMaxSize; its
        // result also chooses the extension in the response header.
        try {
            //判断使用2003兼容版本或者2007版本
            String type = getExcelType(dataList.size(), headList.length());
            //回写响应头 编码文件名称
            resetResponse(sheetName, type, response);
            //获取输出流
            ServletOutputStream os = response.getOutputStream();
            //装配数据
            List<List<String>> head = assembleHead(headList);
            // The empty slot list turns slot handling off, so cells keep raw values apart from
            // null becoming "--". Columns follow each row map's own entry order, which must match
            // headList position by position.
            List<List<Object>> data = assembleDataWithSlot(dataList,new ArrayList());
            int dataSize = dataList.size();
            // Traced through getExcelType, this branch is reached only above 1,048,570 rows. Below
            // 65,530 rows XLS is chosen and its page already exceeds the data; otherwise the page
            // is 1,048,570.
            if (dataSize > pageMaxSize.get()) {
                //导出构建写入对象
                ExcelWriter writer = write(type, os, constant, hasStyle, style, hasAppoint, appointCell).build();
                // Split sheets are named sheetName plus the page number and share the same head.
                branchSheet(sheetName, writer, head, data, null);
                //关闭流
                writer.finish();
            } else {
                //写入对象 应用 doWrite提升效率
                ExcelWriterBuilder builder = write(type, os, constant, hasStyle, style, hasAppoint, appointCell);
                // One sheet named sheetName; doWrite writes the rows and finishes the writer in
                // one step.
                builder.sheet(sheetName).head(head).doWrite(data);
            }
        } catch (IOException e) {
            // Only IOException is wrapped here. Runtime failures, such as ClassCastException on a
            // row that is not a Map, pass through unchanged.
            throw new RuntimeException("导出Excel异常！", e);
        }
    }

    /**
     * 使用模板填充数据。
     *
     * @param data         填充数据
     * @param fileName     文件名称。格式如：演示
     * @param templatePath 模板相对类路径。格式：/excel/demo_template.xlsx
     * @param response     响应对象
     */
    public static void exportTemplate(List<Object> data, String fileName, String templatePath, HttpServletResponse response) {
        try {
            // Checked before the response is touched. A null or empty list fails with
            // IllegalArgumentException, which the IOException catch does not wrap.
            if (CollUtil.isEmpty(data)) {
                throw new IllegalArgumentException("数据为空");
            }
            // The template's extension chooses the type: .xlsx gives XLSX with a 1,048,570-row page,
            // any other XLS with a 65530-row page, and template fills are split above that page.
            String type = getExcelType(templatePath.toLowerCase().endsWith(".xlsx") ? 65530 : 1, 1);
            resetResponse(fileName, type, response);
            //获取输出流
            ServletOutputStream os = response.getOutputStream();
            // 模板注意 用{} 来表示你要用的变量 如果本来就有"{","}" 特殊字符 用"\{","\}"代替
            // {} 代表普通变量 {.} 代表是list的变量
            ClassPathResource templateResource = new ClassPathResource(templatePath); // 模板相对类路径
            // The same converters and style handlers as plain exports are used. The template is
            // read in full from the classpath into a byte array before the writer is built.
            ExcelWriter writer = write(type, os, null, false, null, false, null)
                    .withTemplate(new ByteArrayInputStream(templateResource.readBytes())).build();
            int dataSize = data.size();
            // Reached only for an .xls template with more than 65,530 rows, or any template with
            // more than 1,048,570. branchSheet then fills one numbered sheet per page.
            if (dataSize > pageMaxSize.get()) {
                branchSheet(fileName, writer, null, null, data);
            } else {
                WriteSheet writeSheet = EasyExcel.writerSheet().build();
                //多对象填充
                writer.fill(data, writeSheet);
            }
            //关闭流
            writer.finish();
        } catch (IOException e) {
            throw new RuntimeException("导出Excel异常", e);
        }

    }

    /**
     * 装配头部信息
     *
     * @param headList 头信息
     * @return 按照EasyExcel Head数据格式返回
     */
    protected static List<List<String>> assembleHead(JSONArray headList) {
        // Each header becomes its own one-element list, meaning one header row: ["姓名","电话"]
        // becomes [["姓名"],["电话"]]. Entries are turned into text with toString.
        List<List<String>> list = new ArrayList<>();
        headList.forEach(str -> {
            List<String> heads = new ArrayList<>();
            heads.add(str.toString());
            list.add(heads);
        });
        return list;
    }

    private static List<List<String>> assembleHead(JSONArray headList, List<String> customHeadMsg) {

        List<List<String>> list = new ArrayList<>();

        // Copied once so every column gets the same prefix; a null list means no extra rows.
        List<String> finalCustomHeadMsg = customHeadMsg != null ? new ArrayList<>(customHeadMsg) : new ArrayList<>();

        headList.forEach(str -> {
            // Each column's head is the custom lines followed by its title, so the custom lines
            // form extra header rows above the titles. Prefix ["导出时间：X"] with headers ["姓名","电话"]
            // gives [["导出时间：X","姓名"],["导出时间：X","电话"]].
            List<String> heads = new ArrayList<>(finalCustomHeadMsg);
            heads.add(str.toString());
            list.add(heads);
        });
        return list;

    }

    /**
     * 处理数字类型值，按指定小数位数保留（银行家舍入）
     *
     * @param value 待处理的值
     * @param scale 保留的小数位数
     * @return 处理后的值
     */
    private static Object handleNumberValue(Object value, int scale) {
        // Callers pass non-null values, because nullToDefault has already turned null into "--",
        // which is not numeric and passes through. Numbers are rebuilt from their text, so
        // rounding is exact decimal. With HALF_EVEN at scale 2, 2.345 becomes 2.34 and 2.355
        // becomes 2.36; at scale 0, 12.5 becomes 12.
        if (value instanceof Number || NumberUtil.isNumber(value.toString())) {
            return new BigDecimal(value.toString()).setScale(scale, RoundingMode.HALF_EVEN);
        }
        return value;
    }
    /**
     * 装配填充数据
     */
    protected static List<List<Object>> assembleDataWithSlot(List<Object> dataList,List<Map<String, String>> exportFieldsSlot) {
        // No column order list and no masking, so columns follow each map's entry order.
        return assembleDataWithSlot(dataList, exportFieldsSlot, null, null);
    }

    /**
     * 装配填充数据
     */
    protected static List<List<Object>> assembleDataWithSlot(List<Object> dataList,List<Map<String, String>> exportFieldsSlot, List<Object> tDataList) {
        // Column order from tDataList, with masking off.
        return assembleDataWithSlot(dataList, exportFieldsSlot, tDataList, null);
    }

    /**
     * 装配填充数据
     *
     * @return 装配后的填充数据
     */
    protected static List<List<Object>> assembleDataWithSlot(List<Object> dataList,List<Map<String, String>> exportFieldsSlot, List<Object> tDataList, Map<String, String> fieldsToDesensitize) {
        // Turns each map row into an ordered cell list. When tDataList is non-empty it sets the
        // column order; otherwise the row map's entry order does. In both cases the column index
        // picks the slot at the same index, and columns past the end of the slot list get no slot.
        List<List<Object>> lists = new ArrayList<>(dataList.size());
        // Both services are looked up from the Spring context on every call, so this static method
        // needs a running context even when no slot uses them.
        ILiuLiDictServiceProxy liuLiDictService = SpringUtils.getBean(ILiuLiDictServiceProxy.class);
        ApplicationService applicationService = SpringUtils.getBean(ApplicationService.class);
        // Outside PROD, badge columns skip the dictionary lookup and keep their raw codes.
        boolean isDev = applicationService.getEnvType() != EnvType.PROD;
        if(isDev) {
            LOGGER.warn("开发模式导出不获取字典键");
        }
        // True only while the first row is processed; dictionaries are loaded into dicMap then and
        // reused for later rows.
        AtomicBoolean first = new AtomicBoolean(true);
        Map<String, Map<String, String>> dicMap = new HashMap<>();

        for (Object o : dataList) {
            // Every row must be a Map, or this cast fails with ClassCastException.
            Map<String, Object> item = (Map<String, Object>) o;
            List<Object> data;

            if (tDataList != null && !tDataList.isEmpty()) {
                data = new ArrayList<>(tDataList.size());

                for (int i = 0; i < tDataList.size(); i++) {
                    // A key missing from the row yields null, which then becomes "--".
                    String key = (String) tDataList.get(i);
                    Object value = nullToDefault(item.get(key));
                    // Example: tDataList ["name","amt"], slots [{}, {slotType:"fourDecimal"}] and
                    // row {amt:3.14159} give ["--", 3.1416].
                    Map<String, String> slot = !exportFieldsSlot.isEmpty() && exportFieldsSlot.size() > i ? exportFieldsSlot.get(i) : null;
                    value = processSlotValue(value, slot, isDev, dicMap, liuLiDictService, first);
                    // Masking runs after slot handling, so a badge column is masked on its label,
                    // not its code.
                    value = applyDesensitizeIfNeeded(key, value, fieldsToDesensitize);
                    data.add(value);
                }
            } else {
                data = new ArrayList<>(item.size());
                int i = 0;

                // Without tDataList, the map's own iteration order sets the columns; for a
                // LinkedHashMap that is insertion order.
                for (Map.Entry<String, Object> entry : item.entrySet()) {
                    Object value = nullToDefault(entry.getValue());
                    Map<String, String> slot = !exportFieldsSlot.isEmpty() && exportFieldsSlot.size() > i ? exportFieldsSlot.get(i) : null;
                    value = processSlotValue(value, slot, isDev, dicMap, liuLiDictService, first);
                    value = applyDesensitizeIfNeeded(entry.getKey(), value, fieldsToDesensitize);
                    data.add(value);
                    i++;
                }
            }

            lists.add(data);
            // Cleared after each row, so from the second row on, badge lookups read only what
            // dicMap already holds.
            first.set(false);
        }

        return lists;
    }

    private static Object applyDesensitizeIfNeeded(String fieldName, Object value, Map<String, String> fieldsToDesensitize) {
        // Masking applies only when a map was given. Non-strings, such as rounded numbers, and
        // empty strings pass unchanged.
        if (fieldsToDesensitize == null || fieldsToDesensitize.isEmpty()) {
            return value;
        }

        if (!(value instanceof String) || ((String) value).isEmpty()) {
            return value;
        }

        // The map's keys are lowercase, as extractDesensitizeMap builds them, so the field name is
        // lowercased for the lookup; "Phone" matches a "phone" entry.
        String strategy = fieldsToDesensitize.get(fieldName.toLowerCase());
        if (strategy == null) {
            return value;
        }

        // The field name as given and the strategy name are handed to SensitiveDataEnhancer, which
        // returns the masked text.
        return SensitiveDataEnhancer.applyMaskingStrategy(fieldName, (String) value, strategy);
    }

    private static Object processSlotValue(Object value, Map<String, String> slot, boolean isDev,
                                           Map<String, Map<String, String>> dicMap,
                                           ILiuLiDictServiceProxy liuLiDictService,
                                           AtomicBoolean first) {
        if (slot == null) {
            return value;
        }

        // A slot without slotType, such as the empty slot getExportFieldsSlot gives an unmatched
        // header, falls to default and keeps the value.
        String slotType = slot.getOrDefault("slotType", "");

        switch (slotType) {
            // Slot type names are matched exactly as written, including "towDecimal".
            case "fourDecimal":
                return handleNumberValue(value, 4);

            case "towDecimal":
                return handleNumberValue(value, 2);

            case "int":
                return handleNumberValue(value, 0);

            // A badge swaps a code for its label from the dictionary named by slotKeyMap. Without
            // slotKeyMap the value is kept. Outside PROD the case falls through to default, which
            // also keeps the value.
            case "badge": {
                String dicType = slot.get("slotKeyMap");
                String valueStr = value.toString();
                if (dicType != null) {
                    if (!isDev) {
                        // 字典只在处理第一行时加载，后续行复用
                        if (first.get()) {
                            // Loaded while the first row is processed and stored per dictionary
                            // type for reuse.
                            Map<String, String> slotKeyMap = liuLiDictService.getDictValueMap(dicType);
                            dicMap.put(dicType, slotKeyMap);
                        }
                        // The lookup uses the value's text, and a code absent from the dictionary
                        // stays as its text. With a dictionary {"1":"正常"}, "1" becomes "正常" and
                        // "9" stays "9".
                        return Optional.ofNullable(dicMap.get(dicType).get(valueStr)).orElse(valueStr);
                    }
                } else {
                    return value;
                }
            }

            default:
                return value;
        }
    }

    /**
     *  处理JSON null值，转换为默认值 "--"。
     * @param value 原始值
     * @return 处理后的值（null 则替换为 "--"）
     */
    private static Object nullToDefault(Object value) {
        // Both a Java null and org.json's JSONObject.NULL marker become "--", so later steps never
        // receive null.
        return (value != null && value != JSONObject.NULL) ? value : "--";
    }

    /**
     * 装配数据
     *
     * @return 装配后的填充数据
     */
    private static List<List<Object>> assembleDataWithFields(List<Object> dataList, List<String> fields) {
        // Unlike the slot path, only JSONObject.NULL becomes "--"; a field missing from the row
        // adds null, and no rounding, dictionary or masking is applied. Columns follow the fields
        // list, so fields ["name","age"] with row {age:3, name:"a"} give ["a", 3].
        List<List<Object>> lists = new ArrayList<>(dataList.size());
        dataList.forEach(item -> {
            List<Object> data = new ArrayList<>();
            fields.forEach(field -> {
                //JSONObject.NULL 赋值为 --
                Object v = ((Map<?, ?>) item).get(field);
                if (JSONObject.NULL == v) {
                    v = "--";
                }
                data.add(v);
            });
            lists.add(data);
        });
        return lists;
    }


    /**
     * 准备数据写入Excel并输出
     *
     * @param os          响应输出流
     * @param constants   自定义格式常量类
     * @param hasAppoint  开启
     * @param appointCell 指定单元格坐标（如有多个数组由小到大）
     */
    protected static ExcelWriterBuilder write(String type,
                                              OutputStream os,
                                              ExcelConstant constants,
                                              boolean hasStyle,
                                              List<Object> style,
                                              boolean hasAppoint,
                                              List<Object> appointCell,
                                              List<String> customHeadMsg,
                                              int dataSize,
                                              String taskName, String userId) {
        // A handler is taken from the factory on each call and initialised with the row count,
        // task name and user before being registered after the style handlers. This relies on the
        // static factory the constructor set.
        ExportStaffProgressWriteHandler exportStaffProgressWriteHandler  = exportStaffProgressWriteHandlerObjectFactory.getObject();
        exportStaffProgressWriteHandler.init(dataSize, taskName, userId );
        return EasyExcel.write(os)
                .autoCloseStream(false)
                // 不要默认的样式 表格会很丑
                .useDefaultStyle(false)
                // 基本数字类型转换
                .registerConverter(new ExcelBigNumberConvert())
                // 大数字字段类型转换
                .registerConverter(new ExcelBigDecimalConvert())
                // String类型转换器
                .registerConverter(new StringConverter())
                // Character类型转换器
                .registerConverter(new CharacterConverter())
                // 基本日期转换
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .excelType(ExcelTypeEnum.valueOf(type))
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                .registerWriteHandler(new CustomCellStyleHandler(customHeadMsg))
                .registerWriteHandler(new SimpleRowHeightStyleStrategy((short) 20, (short) 20))//设置行高
                // 列宽和行高设置为默认值 20
                .registerWriteHandler(new SimpleColumnWidthStyleStrategy(20))
                .registerWriteHandler(exportStaffProgressWriteHandler);
    }


    /**
     * 按映射配置把每行数据拆分到各表名下
     * @param mappings 映射配置数组（tablename 与 data 字段）
     * @param baseArray  读取的行数据数组
     * @return 合并后的 JSON 数组
     */
    public static JSONArray mergeJsonData(JSONArray mappings, JSONArray baseArray) {
        // The output has one object per input row, and each holds one entry per mapping, keyed by
        // tablename, with only the row keys listed in that mapping's data. Mapping
        // {tablename:"user", data:{name:"姓名"}} with row {name:"a", age:1} gives {user:{name:"a"}}.
        // A repeated tablename keeps the last mapping.
        JSONArray resultArray = new JSONArray();

        for (int i = 0; i < baseArray.length(); i++) {
            JSONObject baseObject = baseArray.getJSONObject(i);
            JSONObject finalObject = new JSONObject();

            for (int j = 0; j < mappings.length(); j++) {
                JSONObject mapping = mappings.getJSONObject(j);
                String tableName = mapping.getString("tablename");
                JSONObject mappedData = mapping.getJSONObject("data");
                JSONObject newObject = new JSONObject();

                for (String key : mappedData.keySet()) {
                    // Keys missing from the row are left out rather than set to null.
                    if (baseObject.has(key)) {
                        newObject.put(key, baseObject.get(key));
                    }
                }

                finalObject.put(tableName, newObject);
            }

            resultArray.put(finalObject);
        }

        return resultArray;
    }

    /**
     * 读取 导入数据
     * @param headList 头索引集合
     * @return 读取的数据集合
     */
    public <T> List<T>  importExcel(InputStream is ,JSONArray headList) {
        // Reads the first sheet synchronously and holds every row in memory, with headers built
        // from headList. The stream is not closed here, so the caller owns it. Rows are returned
        // as T without a type check.
        return EasyExcel.read(is)
                .registerConverter(new NumberToDateConverter())
                .registerConverter(new StringToDateConverter())
                .head(assembleHead(headList))
                .autoCloseStream(false)
                .sheet()
                .doReadSync();
    }


    /**
     * 读取 导入数据
     * @param headMap 头索引集合
     * @param isValidate 是否校验
     * @return 读取的数据集合
     */
    public <T> ExcelResult<T>  importExcel(InputStream is , Map<String, Object> headMap, boolean isValidate) {

        // The listener gets the header map and the validation flag; its result is returned once
        // doRead has processed the first sheet.
        DefaultExcelListener<T> excelListener = new DefaultExcelListener<>(isValidate,headMap);

        EasyExcel.read(is, excelListener)
                .sheet()
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .registerConverter(new BaseDateConverter.LocalDateConverter())
                .registerConverter(new BaseDateConverter.LocalTimeConverter())
                .doRead();

        return excelListener.getExcelResult();

    }



    /**
     * 获取表格标题 以及字段名对象
     * @param jsonArray  表格结构json
     * @return 头索引集合
     */
    public Map<String,Object> getTableHeaders(JSONArray jsonArray){

        // Inverts every mapping's data object from field to title into title to field, the header
        // map importExcel expects: {data:{name:"姓名"}} yields {"姓名":"name"}. A title repeated
        // across mappings keeps the last field.
        Map<String,Object> headers= new HashMap<String,Object>();

        int headCounts =jsonArray.length();

        for (int i = 0; i < headCounts; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            JSONObject data = jsonObject.getJSONObject("data");
            for(String key:data.keySet())
                headers.put(data.getString(key),key);

        }
        return  headers;
    }


    /**
     * 导出 Excel 到文件服务器并返回下载URL
     * @param dataList 导出数据
     * @param headList 导出表头
     * @param sheetName sheet 名称
     * @return 文件的下载地址
     */
    public String asyncExportExcelToServer( List<Object> dataList, JSONArray headList, String sheetName,List<String> customHeadMsg, String taskName,  String userId) {
        // Empty slot list, so no slot handling; this path never masks.
        return asyncExportExcelToServer(dataList, headList, sheetName, null, false, null, false, null,customHeadMsg, taskName, userId, new ArrayList<>());
    }

    /**
     * 导出 Excel 到文件服务器并返回下载URL
     * @param dataList 导出数据
     * @param headList 导出表头
     * @param sheetName sheet 名称
     * @param customHeadMsg 自定义表头集合
     * @param queryParams 前端表格钩子 一些映射关系属性
     * @return 文件的下载地址
     */
    public String asyncExportExcelToServer( List<Object> dataList, JSONArray headList, String sheetName,List<String> customHeadMsg, String taskName,  String userId, JSONObject queryParams) {
        // queryParams must not be null, because getExportFieldsSlot reads columnJson from it.
        // Slots are matched to headList by title.
        return asyncExportExcelToServer(dataList, headList, sheetName, null, false, null, false, null,customHeadMsg, taskName, userId, getExportFieldsSlot(queryParams, headList));
    }

    private String asyncExportExcelToServer( List<Object> dataList, JSONArray headList, String sheetName,
                                     List<Object> style,
                                     boolean hasStyle,
                                     ExcelConstant constant,
                                     boolean hasAppoint,
                                     List<Object> appointCell,
                                     List<String> customHeadMsg,
                                     String taskName,
                                     String userId,
                                     List<Map<String, String>> exportFieldsSlot){
        // Same flow as exportExcelToServer, but with the progress handler and always the page size
        // from getExcelType. There is no sequence column and no masking here.
        try {
            //判断使用2003兼容版本或者2007版本
            String type = getExcelType(dataList.size(), headList.length());
            // sheetName now carries the timestamp and extension, so both the file name and the
            // single-sheet title include them. getFileName returns it unchanged because it is not
            // null.
            sheetName=encodingFilename(sheetName,type); //追加时间戳
            //文件路径加文件名
            String filePath = getFilePath();
            String fileName = getFileName(sheetName);
            //装配数据
            List<List<String>> head = assembleHead(headList,customHeadMsg);
            List<List<Object>> data = assembleDataWithSlot(dataList,exportFieldsSlot);
            int dataSize = dataList.size();
            // A name that resolves outside the export folder is rejected before any file is
            // created.
            File targetFile = resolveInsideFolder(filePath, fileName);
            // 使用 try-with-resources 管理流的生命周期
            try (FileOutputStream fos = new FileOutputStream(targetFile)) {

                // As in exportExcel, splitting happens only above 1,048,570 rows; the split sheets
                // are named Sheet0, Sheet1 and so on.
                if (dataSize > pageMaxSize.get()) {
                    //导出构建写入对象
                    ExcelWriter writer = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg, dataSize, taskName, userId).build();
                    // 分sheet写入
                    branchSheet("Sheet", writer, head, data, null);
                    //关闭流
                    writer.finish();
                } else {
                    //写入对象 应用 doWrite提升效率
                    ExcelWriterBuilder builder = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg, dataSize, taskName, userId);
                    builder.sheet(sheetName).head(head).doWrite(data);
                }
            }
            // 构建并返回下载路径
            String downloadUrl = filePathUtil.getFileDownloadUrlByServer("EXCEL", fileName);
            return downloadUrl;
        } catch ( Exception e) {
            // Any failure, including an invalid file name or a ClassCastException on a row, is
            // wrapped in RuntimeException.
            throw new RuntimeException("创建Excel异常！", e);
        }

    }

    /**
     * 导出 Excel 到文件服务器并返回下载URL
     *
     * @param dataList      导出数据
     * @param headList      导出表头
     * @param sheetName     sheet 名称
     * @param hasStyle      导出数据样式
     * @param constant      导出数据常量
     * @param hasAppoint    导出数据指定单元格
     * @param customHeadMsg 自定义表头集合
     * @return 文件的下载地址
     */
    private String exportExcelToServer(List<Object> dataList, JSONArray headList, List<String> fields, String sheetName,
                                       List<Object> style,
                                       boolean hasStyle,
                                       ExcelConstant constant,
                                       boolean hasAppoint,
                                       List<Object> appointCell,
                                       List<String> customHeadMsg,
                                       List<Map<String, String>> exportFieldsSlot) {
        // selfPageSize 0 keeps the page size from getExcelType, and a null masking map turns
        // masking off.
        return exportExcelToServer(dataList, headList, fields, sheetName, style, hasStyle, constant, hasAppoint, appointCell,
                customHeadMsg, exportFieldsSlot, null, 0);
    }

    /**
     * 导出 Excel 到文件服务器并返回下载URL
     *
     * @param dataList            导出数据
     * @param headList            导出表头
     * @param sheetName           sheet 名称
     * @param hasStyle            导出数据样式
     * @param constant            导出数据常量
     * @param hasAppoint          导出数据指定单元格
     * @param customHeadMsg       自定义表头集合
     * @param fieldsToDesensitize 需要脱敏的字段名集合（key=字段名,value=脱敏策略类型）
     * @return 文件的下载地址
     */
    private String exportExcelToServer(List<Object> dataList, JSONArray headList, List<String> fields, String sheetName,
                                       List<Object> style,
                                       boolean hasStyle,
                                       ExcelConstant constant,
                                       boolean hasAppoint,
                                       List<Object> appointCell,
                                       List<String> customHeadMsg,
                                       List<Map<String, String>> exportFieldsSlot,
                                       Map<String, String> fieldsToDesensitize) {
        // selfPageSize 0 keeps the page size from getExcelType.
        return exportExcelToServer(dataList, headList, fields, sheetName, style, hasStyle, constant, hasAppoint, appointCell,
                customHeadMsg, exportFieldsSlot, fieldsToDesensitize, 0);
    }

    /**
     * 导出 Excel 到文件服务器并返回下载URL
     * @param dataList 导出数据
     * @param headList 导出表头
     * @param sheetName sheet 名称
     * @param hasStyle 导出数据样式
     * @param constant 导出数据常量
     * @param hasAppoint 导出数据指定单元格
     * @param customHeadMsg 自定义表头集合
     * @param selfPageSize 自定义分页条数
     * @return 文件的下载地址
     */
    private String exportExcelToServer(List<Object> dataList, JSONArray headList, List<String> fields, String sheetName,
                                     List<Object> style,
                                     boolean hasStyle,
                                     ExcelConstant constant,
                                     boolean hasAppoint,
                                     List<Object> appointCell,
                                     List<String> customHeadMsg,
                                     List<Map<String, String>> exportFieldsSlot,
                                     int selfPageSize) {
        // No masking; a positive selfPageSize overrides the page size.
        return exportExcelToServer(dataList, headList, fields, sheetName, style, hasStyle, constant, hasAppoint, appointCell,
                customHeadMsg, exportFieldsSlot, null, selfPageSize);
    }

    /**
     * 导出 Excel 到文件服务器并返回下载URL
     *
     * @param dataList            导出数据
     * @param headList            导出表头
     * @param sheetName           sheet 名称
     * @param hasStyle            导出数据样式
     * @param constant            导出数据常量
     * @param hasAppoint          导出数据指定单元格
     * @param customHeadMsg       自定义表头集合
     * @param fieldsToDesensitize 需要脱敏的字段名集合（key=字段名,value=脱敏策略类型）
     * @param selfPageSize        自定义分页条数
     * @return 文件的下载地址
     */
    private String exportExcelToServer(List<Object> dataList, JSONArray headList, List<String> fields, String sheetName,
                                       List<Object> style,
                                       boolean hasStyle,
                                       ExcelConstant constant,
                                       boolean hasAppoint,
                                       List<Object> appointCell,
                                       List<String> customHeadMsg,
                                       List<Map<String, String>> exportFieldsSlot,
                                       Map<String, String> fieldsToDesensitize,
                                       int selfPageSize) {
        //设置序号。当表头索引列存在名称为：序号，当作导出无序号列的数据
        int sequenceIndex = IntStream.range(0, headList.length())
                .filter(i -> "序号".equals(headList.getString(i)))
                .findFirst()
                .orElse(-1);
        // The index comes from the header text. With headers ["序号","姓名"], index 0 is used and each
        // row map gets a "序号" key at that position, numbered from 1. This runs before getExcelType
        // and leaves the row count unchanged.
        if (sequenceIndex != -1) {
            dataList = addSequenceNumber(dataList, sequenceIndex);
        }

        try {
            //判断使用2003兼容版本或者2007版本
            String type = getExcelType(dataList.size(), headList.length());
            sheetName=encodingFilename(sheetName,type); //追加时间戳
            //文件路径加文件名
            String filePath = getFilePath();
            String fileName = getFileName(sheetName);
            //装配数据
            List<List<String>> head = assembleHead(headList, customHeadMsg);
            // With fields, cells come from assembleDataWithFields, and slots and masking are
            // ignored; without fields, the slot path applies both.
            List<List<Object>> data = fields == null ? assembleDataWithSlot(dataList, exportFieldsSlot, null, fieldsToDesensitize) : assembleDataWithFields(dataList, fields);
            int dataSize = dataList.size();
            // The unboxing needs the getExcelType call just above on this same thread.
            int pageSize = pageMaxSize.get();
            // A positive selfPageSize overrides the type limit: 25,000 rows at 10,000 per page
            // give Sheet0 to Sheet2 holding 10,000, 10,000 and 5,000 rows. Zero or a negative
            // value keeps the type limit.
            if (selfPageSize > 0) {
                pageSize = selfPageSize;
            }
            File targetFile = resolveInsideFolder(filePath, fileName);
            // 使用 try-with-resources 管理流的生命周期
            try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                if (dataSize > pageSize) {
                    //导出构建写入对象
                    ExcelWriter writer = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg).build();
                    // 分sheet写入
                    branchSheet("Sheet", writer, head, data, null, pageSize);
                    //关闭流
                    writer.finish();
                } else {
                    //写入对象 应用 doWrite提升效率
                    ExcelWriterBuilder builder = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg);

                    // Single sheet titled with the timestamped file name.
                    builder.sheet(sheetName).head(head).doWrite(data);
                }
            }

            // 构建并返回下载路径
            String downloadUrl = filePathUtil.getFileDownloadUrlByServer("EXCEL", fileName);
            return downloadUrl;
        } catch (Exception e) {
            throw new RuntimeException("创建Excel异常！", e);
        }
    }


    private List<Object> addSequenceNumber(List<Object> result, int sequenceIndex) {
        // 首先检查输入
        if (result == null || result.isEmpty()) {
            return result; // 直接返回原始数据
        }

        int startSequence = 1;
        List<Object> newResult = new ArrayList<>(result.size());

        // Numbering follows list position, so an item that is not a Map still uses up a number:
        // rows [map, "x", map] get 1 and 3.
        for (int idx = 0; idx < result.size(); idx++) {
            Object item = result.get(idx);

            if (item instanceof Map<?, ?>) {
                Map<?, ?> map = (Map<?, ?>) item;
                int mapSize = map.size();
                LinkedHashMap<String, Object> newMap = new LinkedHashMap<>(mapSize + 1);

                int i = 0;
                // Keys are taken in the map's iteration order. The first sequenceIndex keys go
                // before "序号" and the rest after, so sequenceIndex 1 with {id:7, name:"a"} gives
                // {id:7, 序号:1, name:"a"}.
                String[] keys = map.keySet().toArray(new String[0]); // 临时数组存储原始 keys
                for (; i < sequenceIndex; i++) {
                    newMap.put(keys[i], map.get(keys[i]));
                }

                newMap.put("序号", startSequence + idx); // 添加序号

                // 继续放入剩余的 keys
                for (; i < mapSize; i++) {
                    newMap.put(keys[i], map.get(keys[i]));
                }

                newResult.add(newMap);
            } else {
                newResult.add(item); // 如果不是 Map，直接保留
            }
        }

        return newResult;
    }


    /**
     * 导出 Excel 到文件服务器并返回下载URL
     * @param dataList 导出数据
     * @param headList 导出表头
     * @param sheetName sheet 名称
     * @return 文件的下载地址
     */
    public String exportExcelToServer( List<Object> dataList, JSONArray headList, String sheetName) {
        // Adds one extra header row, holding the export time from DateTools.getNow2, above the
        // column titles.
        List<String> headerMsg = new ArrayList<>();
        headerMsg.add("导出时间：" + DateTools.getNow2());
        return exportExcelToServer(dataList, headList,null,sheetName, null, false, null, false, null,headerMsg,new ArrayList<>());
    }

    /**
     * 导出 Excel 到文件服务器并返回下载URL
     * @param dataList 导出数据
     * @param headList 导出表头
     * @param sheetName sheet 名称
     * @param customHeadMsg 自定义表头集合
     * @param queryParams 前端表格钩子 一些映射关系属性
     * @return 文件的下载地址
     */
    public String exportExcelToServer( List<Object> dataList, JSONArray headList, String sheetName,List<String> customHeadMsg, JSONObject queryParams) {
        // Masking strategies and column slots both come from queryParams, and slots are matched to
        // headList by title.
        Map<String, String> fieldsToDesensitize = extractDesensitizeMap(queryParams);
        return exportExcelToServer(dataList, headList,null,sheetName, null, false, null, false, null,customHeadMsg, getExportFieldsSlot(queryParams, headList), fieldsToDesensitize);
    }

    protected static Map<String, String> extractDesensitizeMap(JSONObject queryParams) {
        // A null queryParams, or a missing or empty fieldsToDesensitize object, gives an immutable
        // empty map, which turns masking off.
        if (queryParams == null) {
            return Collections.emptyMap();
        }
        JSONObject json = queryParams.optJSONObject("fieldsToDesensitize");
        if (json == null || json.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> map = new HashMap<>();
        // Keys are lowercased to match the lookup in applyDesensitizeIfNeeded.
        json.keySet().forEach(k -> map.put(k.toLowerCase(), json.getString(k)));
        return map;
    }

    /**
     * 导出 Excel 到文件服务器并返回下载URL
     * @param dataList 导出数据
     * @param headList 导出表头
     * @param sheetName sheet 名称
     * @param customHeadMsg 自定义表头集合
     * @return 文件的下载地址
     */
    public String exportExcelToServer( List<Object> dataList, JSONArray headList, String sheetName,List<String> customHeadMsg) {

        // No slots and no masking; only the caller's custom header rows are added.
        return exportExcelToServer(dataList, headList,null,sheetName, null, false, null, false, null,customHeadMsg,new ArrayList<>());
    }

    /**
     * 导出表格信息 自动追溯字段与头设置
     * @param dataList 导出数据集
     * @param fieldList 字段源 ["字段名:表头","字段名:表头",...]
     * @param sheetName sheet 名称
     * @return 返回文件路径
     */
    public String exportExcelToServerByFieldList(List<Object> dataList, JSONArray fieldList, String sheetName) {
        JSONArray headList = new JSONArray();
        List<String> fields = new ArrayList<>(fieldList.length());
        for (Object temp : fieldList) {
            // Each entry must be text of the form field:title, so "name:姓名" gives field name and
            // header 姓名. Anything after a second colon is dropped, and an entry without a colon
            // throws ArrayIndexOutOfBoundsException.
            fields.add(((String) temp).split(":")[0]);
            headList.put(((String) temp).split(":")[1]);
        }
        // fields is non-null, so rows go through assembleDataWithFields and no export-time row is
        // added.
        return exportExcelToServer(dataList, headList, fields, sheetName, null, false, null, false, null, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * 导出表格信息 自动追溯字段与头设置
     * @param dataList 导出数据集
     * @param fieldList 字段源 ["字段名:表头","字段名:表头",...]
     * @param sheetName sheet 名称
     * @param selfPageSize 自定义分页条数
     * @return 返回文件路径
     */
    public String exportExcelToServerByFieldList(List<Object> dataList, JSONArray fieldList, String sheetName,int selfPageSize) {
        JSONArray headList = new JSONArray();
        List<String> fields = new ArrayList<>(fieldList.length());
        for (Object temp : fieldList) {
            fields.add(((String) temp).split(":")[0]);
            headList.put(((String) temp).split(":")[1]);
        }
        // Same as above, but a positive selfPageSize splits the sheets at that size.
        return exportExcelToServer(dataList, headList, fields, sheetName, null, false, null, false, null, new ArrayList<>(), new ArrayList<>(),selfPageSize);
    }

    /**
     * 根据v3json 标准 读取excel对应配置映射规则 形成配置json结构
     * @param filepath 文件路径
     * @param jsonName 类路径 impexp/imp 下的映射配置文件名
     * @param isRemote 是否远端服务
     * @return 按映射配置合并后的数据
     */
    public  JSONArray  readExcelByV3Json(String filepath, String jsonName, Boolean isRemote){

        // The regex "\\\\" matches one backslash, so Windows separators become "/".
        filepath = filepath.replaceAll("\\\\", "/");
        filepath = filepath.replace("\\", "/");

        JSONArray result = new JSONArray();

        // With isRemote true, nothing is read and an empty array is returned. A null isRemote
        // throws on unboxing.
        if (isRemote) {
            return result;
        }
        try {
            // Mapping configs live under impexp/imp on the classpath and are read as UTF-8 JSON
            // arrays.
            Resource resource = resourceLoader.getResource("classpath:/impexp/imp/" + jsonName);
            byte[] bytes = resource.getContentAsByteArray();
            JSONArray config = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            // Rows are read with validation off, using the title-to-field map built from the
            // config, then split per table by mergeJsonData. Any failure is rethrown as
            // RuntimeException.
            JSONArray basedata = new JSONArray(importExcel(new FileInputStream(filepath), getTableHeaders(config), false).getList());

            //根据v3规则 读取json
            return   mergeJsonData(config, basedata);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据v3json 标准 读取excel对应配置映射规则 形成配置json结构
     * @param filepath 文件路径
     * @param config 表格映射配置
     * @param isRemote 是否远端服务
     */
    public  JSONArray  readExcelByV3Json(String filepath, JSONArray config, Boolean isRemote){

        filepath = filepath.replaceAll("\\\\", "/");
        filepath = filepath.replace("\\", "/");

        JSONArray result = new JSONArray();

        if (isRemote) {
            return result;
        }

        try {

            // Same as the classpath variant, with the config passed in directly.
            JSONArray basedata = new JSONArray(importExcel(new FileInputStream(filepath), getTableHeaders(config), false).getList());



            //根据v3规则 读取json
            return   mergeJsonData(config, basedata);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    protected String getFilePath() {
        // The EXCEL folder is created if it is missing, before any file is written into it.
        // resolveInsideFolder appends the file name to this path without adding a separator.
        String fullPath = filePathUtil.getFileFullPathByServer("EXCEL", "");
        File file = new File(fullPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return fullPath;
    }

    public String getFileName(String name){

        // A null name gets a random UUID with .xlsx; any other name is used as given.
        return name==null?(UUID.randomUUID()+".xlsx"):name;
    }

    private static File resolveInsideFolder(String folder, String fileName) {
        // folder and fileName are joined by plain concatenation, so folder must end with a
        // separator. After normalising, a name such as "../x.xlsx" lands outside the folder and is
        // rejected, as is a name that resolves to the folder itself.
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path target = Paths.get(folder + fileName).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("文件名不合法：" + fileName);
        }
        return target.toFile();
    }

    public List<Map<String, String>> getExportFieldsSlot(JSONObject queryParams, JSONArray headList) {
        // Returns one slot map per header, in header order, so its indexes line up with the cell
        // columns built from rows. A missing columnJson gives an empty map for every header, and
        // an empty headList gives an empty list.
        JSONArray columnJson = queryParams.optJSONArray("columnJson");
        List<Map<String, String>> exportFieldsSlot = new ArrayList<>();

        if (!headList.isEmpty()) {
            for (int i = 0; i < headList.length(); i++) {
                Map<String, String> slot = new HashMap<>();
                for (int j = 0; columnJson != null && j < columnJson.length(); j++) {
                    // The first columnJson entry whose title equals the header wins, and every
                    // entry checked must have a title. slotType becomes "" when absent, and
                    // slotKeyMap is copied only when present. Headers ["姓名","金额"] with columnJson
                    // [{title:"金额", slotType:"towDecimal"}] give [{}, {slotType:"towDecimal"}].
                    if (columnJson.getJSONObject(j).getString("title").equals(headList.getString(i))) {
                        slot.put("slotType", columnJson.getJSONObject(j).optString("slotType"));
                        if (columnJson.getJSONObject(j).has("slotKeyMap")) {
                            slot.put("slotKeyMap", columnJson.getJSONObject(j).optString("slotKeyMap"));
                        }
                        break;
                    }
                }
                exportFieldsSlot.add(slot);
            }
        }

        return exportFieldsSlot;
    }

}
