/*
 * Mutable static settings for object storage uploads: access and secret keys, service endpoint,
 * bucket names for files and logs, an object key prefix and a debug flag.
 */
package com.calvira.dradavo.obs;

public class ObsConfig {
    /**
     * 配置参数
     */
    public static String accessKey = "YOUR_ACCESS_KEY";
    public static String secretKey = "YOUR_SECRET_KEY";
    public static String endpoint = "https://obs.cn-north-4.myhuaweicloud.com";
    public static String bucketName = "sthly1";
    public static String logBucketName = "hlylog1";
    public static String uploadPrefix = "upload/eventAttach/";
    public static boolean debugMode = false;
}
