// Stand-in for the host platform: the kinds of list columns a compare service can serve.
package kd.bos.list.column;

public enum ListColumnMeta {
    VoucherNoListColumn
}
