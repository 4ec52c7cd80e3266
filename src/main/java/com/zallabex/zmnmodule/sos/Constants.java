/*
 * Collects public, non-final static settings for timeouts, retries, report and sync intervals,
 * cache and log limits, paging, log level and debug mode. Any code may change them at runtime, and
 * every reader then sees the new value. maxLogBytes is 30 * 1024 = 30720 and counts KB, which
 * LogUploader multiplies by 1024 to get bytes.
 */
package com.zallabex.zmnmodule.sos;

/**
 * 配置参数
 */
public class Constants {

    /**
     * 超时时长（毫秒）
     */
    public static long timeoutMs = 90 * 1000;
    /**
     * 最大重试次数
     */
    public static int retryCount = 2;

    /**
     * 心跳周期（秒）
     */
    public static long heartbeatIntervalSec = 30 * 3;

    /**
     * 连接超时时间（秒）
     */
    public static int connectTimeoutSec = 10 * 60;

    /**
     * 读取超时时间（秒）
     */
    public static int readTimeoutSec = 10 * 60;

    /**
     * 写入超时时间（秒）
     */
    public static int writeTimeoutSec = 10 * 60;

    /**
     * 心跳上报周期（秒）
     */
    public static int pollIntervalSec = 60;

    /**
     * 周期上报周期（秒）
     */
     public static int reportIntervalSec = 60;

    /**
     * 同步间隔时间（秒）
     */
    public static int syncIntervalSec = 60;

    /**
     * A count of records, not a time span like the settings around it.
     */
    public static int maxRecords = 100;

    /**
     * 缓存容量
     */
    public static int cacheSizeSec = 600;

    /**
     * 重试间隔（秒）
     */
     public static int retryIntervalSec = 60;

    /**
     * 1024
     */
    public static int kiloBytes = 1024;

    /**
     * Page size as an item count.
     */
    public static int pageSize = 100;

    /**
     * 最大日志容量（KB），30720 KB
     */
    public static int maxLogBytes = kiloBytes * 30;

    /**
     * Upload timeout in seconds: 10 * 60 = 600, which is ten minutes.
     */
    public static int uploadTimeoutSec = 10 * 60;

    /**
     * 日志等级
     */
    public static int logLevel = 1;

    /**
     * 是否开启调试模式（0：否，1：是）
     */
    public static int debugMode = 1;

}
