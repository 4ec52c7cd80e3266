/*
 * Builds the current project's incremental package under the app's base directory and returns the
 * zip path, or an empty string when generation fails.
 */
package com.tornelor.utils;

import com.calvira.dradavo.common.AppSettings;
import com.tornelor.IncrementalPackage;

/**
 * 生成当前工程的增量数据包（“数据提交”）
 */
public final class PackageBuilder {
    public static final String FAILED_MESSAGE = "增量包生成失败：没有需要提交的数据增量，或工程缺少同步配置";

    private PackageBuilder() {
    }

    /**
     * @param dbPath 工程数据库路径
     * @return 生成的增量包路径，失败时为空串
     */
    public static String generatePackage(String dbPath) {
        IncrementalPackage incrementalPackage = new IncrementalPackage(AppSettings.getInstance().getBaseDir());
        // Any nonzero result counts as failure and the specific code is dropped, so the caller can
        // only show the general FAILED_MESSAGE.
        if (incrementalPackage.generateIncremental(dbPath, null, 0) != 0) {
            return "";
        }
        return incrementalPackage.getZipPath();
    }
}
