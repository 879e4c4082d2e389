// Stand-in for the host platform: turns data set rows into plain objects.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ArrayDataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> rows, RowMeta meta, String entityName) {
        List<Row> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return ORM.create().toPlainDynamicObjectCollection(new ArrayDataSet(meta, list));
    }
}
