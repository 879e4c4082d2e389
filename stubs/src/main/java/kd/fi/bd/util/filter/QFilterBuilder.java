// Stand-in for another application's code: joins filters into one, and writes SQL parameter marks.
package kd.fi.bd.util.filter;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder {
    private final QFilter[] filters;

    private QFilterBuilder(QFilter[] filters) {
        this.filters = filters;
    }

    public static QFilterBuilder create(QFilter[] filters) {
        return new QFilterBuilder(filters);
    }

    /** All filters joined with "and", or null when there are none. */
    public QFilter buildSingleFilter() {
        QFilter result = null;
        for (QFilter f : filters) {
            if (f != null) {
                result = result == null ? f : result.and(f);
            }
        }
        return result;
    }

    /** "(?,?,...?)" with the given number of marks. */
    public static String buildSQLParamHolder(int count) {
        return "(" + (count <= 0 ? "" : "?" + ",?".repeat(count - 1)) + ")";
    }
}
