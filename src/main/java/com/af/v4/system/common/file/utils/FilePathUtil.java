/*
 * Builds two things from two configured bases and the same type folder and file name: where an
 * exported file lives on disk, and the URL it is downloaded from.
 */
package com.af.v4.system.common.file.utils;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 文件服务器路径
 */
@Component
public class FilePathUtil {

    /**
     * 文件服务器的本地根目录
     */
    private final String rootPath;
    /**
     * 文件下载地址前缀
     */
    private final String downloadPrefix;

    /**
     * Defaults apply when the properties are unset: a folder under the system temp directory, and
     * a local download prefix.
     */
    public FilePathUtil(@Value("${file.root-path:${java.io.tmpdir}/af-file}") String rootPath,
                        @Value("${file.download-prefix:http://localhost:8080/files}") String downloadPrefix) {
        this.rootPath = rootPath;
        this.downloadPrefix = downloadPrefix;
    }

    /**
     * 获取文件在服务器上的完整路径，文件名为空时返回以分隔符结尾的目录
     */
    public String getFileFullPathByServer(String type, String fileName) {
        return rootPath + File.separator + type + File.separator + fileName;
    }

    /**
     * 获取文件的下载地址
     */
    public String getFileDownloadUrlByServer(String type, String fileName) {
        // Always joined with "/", whatever platform separator the disk path uses.
        return downloadPrefix + "/" + type + "/" + fileName;
    }
}
