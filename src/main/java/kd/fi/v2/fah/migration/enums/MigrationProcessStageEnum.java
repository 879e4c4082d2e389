package kd.fi.v2.fah.migration.enums;

/**
 * Steps of a data migration, used to tell where a log record comes from.
 */
public enum MigrationProcessStageEnum {
    /** 创建迁移文件 */
    Create_File,
    /** 写入迁移数据 */
    Append_Migrate_Data,
    /** 写入索引数据 */
    Append_Index_Data,
    /** 写入定制数据 */
    Append_Customized_Data,
    /** 完成定制的输出文件 */
    Finalize_Customized_Output_File,
    /** 初始化解析文件 */
    Init_Parse_File,
    /** 解析迁移数据 */
    Parse_Migrate_Data,
    /** 处理迁移数据 */
    Process_Migrate_Data,
}
