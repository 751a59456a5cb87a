/*
 * Sets the download header for an attachment, with a percent-encoded file name.
 */
package com.af.v4.system.common.excel.utils;

import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 文件下载工具
 */
public class FileUtil {

    /**
     * 设置附件下载的响应头，文件名按 UTF-8 百分号编码
     *
     * @param response 响应对象
     * @param filename 文件名
     */
    public static void setAttachmentResponseHeader(HttpServletResponse response, String filename) {
        // URLEncoder turns spaces into '+', which would show up literally in the file name, so
        // they become %20: "a b.xls" gives "a%20b.xls".
        String percentEncodedFileName = URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
        response.setHeader("Content-Disposition",
                "attachment; filename=" + percentEncodedFileName + ";filename*=utf-8''" + percentEncodedFileName);
    }
}
