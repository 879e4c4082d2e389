package kd.fi.v2.fah.sqlbuilder.filter;

/**
 * Column types of a value mapping column in a filter condition ({@link
 * SimpleQFilterInfo1#getMapColumnType()}). They decide which value of the condition is used.
 */
public final class SimpleQFilterInfo {

    /** 文本：取 value */
    public static final String mapColumnType_String = "string";

    /** 下拉列表：取 value */
    public static final String mapColumnType_Downlist = "downlist";

    /** 基础资料内码：取 ids */
    public static final String mapColumnType_Id = "id";

    /** 基础资料编码：取 numbers */
    public static final String mapColumnType_Number = "number";

    /** 日期：取 date */
    public static final String mapColumnType_Date = "date";

    /**
     * Not instantiable; the class only holds the column type constants.
     */
    private SimpleQFilterInfo() {
    }
}
