package kd.fi.v2.fah.constant.enums;

/**
 * Kind of statement a SQL builder writes.
 */
public enum SqlStatementType {
    /**
     * The ordinals follow this order, with Insert at 0, so reordering the entries changes them.
     */
    Insert,
    Query,
    Update,
    Delete,
    ;
}
