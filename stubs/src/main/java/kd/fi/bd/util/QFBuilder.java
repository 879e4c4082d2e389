// Stand-in for another application's code: collects filters into an array.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public void add(QFilter filter) {
        filters.add(filter);
    }

    public void add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
