package kd.fi.v2.fah.constant;

/**
 * Common fixed columns of the flex tables. Every insert builder made by the SQL builder factory
 * gets these columns as constant columns, so each table an insert builder can write to has an
 * entry here, even when the entry is empty.
 */
public final class FAHCommonTableFixProp {

    /**
     * Audit columns shared by the header tables and the mapping value table.
     */
    private static final String[] Audit_Columns = new String[]{"fcreatorid", "fcreatetime", "fmodifierid", "fmodifytime"};

    /**
     * A zero-length array, so the tables that get it add no constant columns to their insert
     * builders.
     */
    private static final String[] No_Columns = new String[0];

    /**
     * Table names, in the same order as {@link #baseProp}.
     */
    private static final String[] Table_Names = new String[]{
            "t_fah_flex_valueset",
            "t_fah_flex_mapval",
            "t_fah_flex_val_tmp",
            "t_fah_flex_struc_type",
            "t_fah_flex_struc",
            "t_fah_valueset_type",
            "t_fah_valmap_struc",
            "t_fah_valmap_type",
            "t_fah_flex_mapval_en_tmp",
            "t_fah_flex_mapval_en",
    };

    /**
     * One String[] of common column names per table; the index comes from
     * {@link #getTablePointer(String)}.
     */
    public static final Object[] baseProp = new Object[]{
            No_Columns,         // t_fah_flex_valueset
            Audit_Columns,      // t_fah_flex_mapval
            No_Columns,         // t_fah_flex_val_tmp
            Audit_Columns,      // t_fah_flex_struc_type
            No_Columns,         // t_fah_flex_struc
            Audit_Columns,      // t_fah_valueset_type
            Audit_Columns,      // t_fah_valmap_struc
            Audit_Columns,      // t_fah_valmap_type
            No_Columns,         // t_fah_flex_mapval_en_tmp
            No_Columns,         // t_fah_flex_mapval_en
    };

    private FAHCommonTableFixProp() {
    }

    /**
     * Returns the index of the table's entry in {@link #baseProp}; the name is matched ignoring
     * case. An unknown table throws IllegalArgumentException.
     */
    public static int getTablePointer(String tableName) {
        // A null name skips the loop and reaches the exception below, so it never throws
        // NullPointerException.
        if (tableName != null) {
            for (int i = 0; i < Table_Names.length; i++) {
                // The match ignores case, so "T_FAH_FLEX_MAPVAL" still finds index 1.
                if (Table_Names[i].equalsIgnoreCase(tableName)) {
                    return i;
                }
            }
        }
        // A table that an insert builder writes to must be added to Table_Names and to baseProp at
        // the same index. Otherwise this throws, or the table gets another table's columns.
        throw new IllegalArgumentException("No common column entry for table: " + tableName);
    }
}
