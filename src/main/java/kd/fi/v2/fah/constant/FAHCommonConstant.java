/*
 * Shared constants for the fah code: path splitters, the default collection size, the cache region
 * key, the "ai" and "fi" database routes, and entity keys.
 */
package kd.fi.v2.fah.constant;

import kd.bos.db.DBRoute;

public class FAHCommonConstant {
    // 路径分隔符
    public static final char Path_Splitter = '|';

    //分组符 来自分割符 要注意
    public static final String Group_Splitter = "\\|";

    //初始化集合的长度 默认4
    public static final int Class_Default_Init_Size = 4;

    //缓存区域定义
    public static final String Cache_Region_Key = "fah";

    //数据库路由
    public static final DBRoute AI = DBRoute.of("ai");

    public static final DBRoute FI = DBRoute.of("fi");

    // 引用的弹性域的别名
    public static final String FLEX_STRUC = "struc";

    public static final String BOS_ORG = "bos_org";

    public static final String BOS_ADMINORG = "bos_adminorg";
}
