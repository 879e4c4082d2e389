package kd.fi.v2.fah.migration.enums;

/**
 * Kinds of data in a migration file. They are written in declaration order, and each kind has its
 * own folder in the file. The codes are array indexes from 0 to values().length - 1.
 */
public enum MigrateDataTypeEnum {
    /** 迁移数据 */
    Migrate_Data(0, "migrate/"),
    /** 索引数据 */
    Index_Data(1, "index/"),
    /** 定制数据 */
    Custom_Data(2, "custom/"),
    ;

    private static final String File_Suffix = ".json";

    /**
     * Also the row index of the per-type counters in ZipFormatMigrationHelper, so a new kind takes
     * the next unused code.
     */
    private final int code;

    /**
     * Lower case, because entry names are compared in lower case.
     */
    private final String pathPrefix;

    MigrateDataTypeEnum(int code, String pathPrefix) {
        this.code = code;
        this.pathPrefix = pathPrefix;
    }

    public int getCode() {
        return code;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    /**
     * Entry name of one object in the file, e.g. "migrate/model01.json" for number model01.
     */
    public String buildFilePath(String number) {
        // The number is used as given: it is neither escaped nor lower-cased.
        return pathPrefix + number + File_Suffix;
    }
}
