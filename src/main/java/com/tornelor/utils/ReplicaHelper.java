/*
 * Gathers the constants that the sync code shares: task states, messages for
 * incremental-generation failures, the table and column names it reads, the project info file
 * name, upload zip naming and AppSettings keys. Several names are aliases that reference another
 * constant, so changing the original also changes every alias of it.
 */
package com.tornelor.utils;

/**
 * 数据同步（复本、增量包）共用的表名、文件名、设置键与任务状态
 */
public class ReplicaHelper {
    /** 任务状态 */
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_DONE = 1;

    /** 增量生成结果 -1..-6 的提示 */
    public static final String ERROR_MESSAGE_1 = "增量生成失败：工程数据读取出错。";
    /**
     * Each message matches one negative generation result, as the group comment above describes;
     * -5 has no message here.
     */
    public static final String ERROR_MESSAGE_2 = "增量生成失败：无法打开工程数据库。";
    public static final String ERROR_MESSAGE_3 = "没有需要上传的变化数据。";
    public static final String ERROR_MESSAGE_4 = "增量生成失败：增量文件写入出错。";
    public static final String ERROR_MESSAGE_6 = "工程中没有回传表配置(FS_SYN_COPYBACKTABLES)，无法生成增量。";

    /**
     * Unlike the other members, this is a mutable static, so any code can change the task name
     * that is shown.
     */
    public static String taskName = "数据同步";

    /** 数据注册表：登记的业务表 */
    public static final String META_TABLE_NAME = "FL_SYS_DATAREG";
    /**
     * Both the registry table and the copy-back table keep the table name in a column called
     * S_TABLENAME.
     */
    public static final String TABLE_NAME_COLUMN = "S_TABLENAME";
    public static final String dataRegTable = META_TABLE_NAME;
    public static final String tableNameColumn = TABLE_NAME_COLUMN;
    /** 需要回传的表 */
    public static final String COPY_TABLES_TABLE = "FS_SYN_COPYBACKTABLES";
    public static final String COPY_TABLES_COLUMN = "S_TABLENAME";

    /** 工程目录中的任务（方案）信息文件 */
    public static final String infoFileName = "programme.json";
    public static final String MISSION_INFO_FILE = infoFileName;
    public static final String PROGRAMME_FILE_NAME = infoFileName;

    /** 上传增量包：前缀 + 定宽序号 */
    public static final String zipPrefix = "up";
    /**
     * The upload zip name is the prefix followed by the sequence number padded to this width, e.g.
     * index 7 becomes up0007.
     */
    public static final int zipIndexWidth = 4;

    /** AppSettings 的键 */
    public static final String PREF_KEY = "REPLICA_PREF";
    public static final String STATE_KEY = "REPLICA_STATE";
    public static final String PENDING_ZDB_KEY = "REPLICA_PENDING_ZDB";
    public static final String KEY_BACKUP_PATH = "REPLICA_BACKUP_PATH";
    public static final String IMPORT_DIR_KEY = "REPLICA_IMPORT_DIR";
    /**
     * These keys are read and written through AppSettings, so renaming one loses the value stored
     * under the old key.
     */
    public static final String lastProjectKey = "REPLICA_LAST_PROJECT";
}
