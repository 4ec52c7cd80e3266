/*
 * Unpacks a project package into the app's data directory and finds the project database inside
 * it. On failure it returns an empty string and leaves the reason in errorMessage.
 */
package com.tornelor.utils;

import com.calvira.dradavo.common.AppSettings;

import java.io.File;
import java.io.IOException;

import cn.dradavo.mapzone.project.FileUtils;

/**
 * 解析数据包：把工程数据包解压到数据目录，返回其中的工程数据库路径
 */
public final class ZipPackageUtils {
    /** 最近一次解析失败的原因 */
    public static String errorMessage = "";

    private ZipPackageUtils() {
    }

    /**
     * @param zipPath 数据包路径
     * @return 工程数据库（.zdb）路径，失败时为空串，原因见 errorMessage
     */
    public static String unzipPackage(String zipPath) {
        // The message is cleared first so that text from an earlier failed call never remains
        // after a success.
        errorMessage = "";
        String projectDir;
        try {
            projectDir = FileUtils.unzip(new File(zipPath), AppSettings.getInstance().getDataDir());
        } catch (IOException e) {
            errorMessage = "数据包解压失败：" + e.getMessage();
            return "";
        }
        // The match ignores case, so .ZDB also counts; when there are several databases, the first
        // one listFiles returns is used, and that order is not defined.
        File[] databases = new File(projectDir).listFiles((dir, name) -> name.toLowerCase().endsWith(".zdb"));
        // listFiles returns null when projectDir is not a readable directory, and that case is
        // treated the same as finding no database.
        if (databases == null || databases.length == 0) {
            errorMessage = "数据包中没有工程数据库：" + new File(zipPath).getName();
            return "";
        }
        return databases[0].getAbsolutePath();
    }
}
