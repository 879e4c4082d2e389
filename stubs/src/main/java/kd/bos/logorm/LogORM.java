// Stand-in for the host platform: the store of log entities; in the stand-in they live in the same
// database as everything else.
package kd.bos.logorm;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> rows) {
        ORM.create().save(rows.toArray(new DynamicObject[0]));
    }

    public void update(List<DynamicObject> rows) {
        ORM.create().save(rows.toArray(new DynamicObject[0]));
    }

    /** Whole objects of the entity that pass the filters, from row start, at most limit of them. */
    public List<DynamicObject> query(String entity, String selectFields, QFilter[] filters, int start, int limit) {
        List<DynamicObject> all = Arrays.asList(ORM.create().load(entity, filters, null));
        int from = Math.min(Math.max(start, 0), all.size());
        return all.subList(from, limit < 0 ? all.size() : Math.min(all.size(), from + limit));
    }
}
