// Stand-in for the host platform: a service that adds compare options to list columns and turns
// the chosen option into a filter of the list.
package kd.bos.list.column;

import kd.bos.orm.query.QFilter;

public interface ListColumnCompareService {
    ListColumnCompares getListColumnCompares(ListColumnMeta listColumnMeta);

    QFilter search(ComboSearchValue searchValue);
}
