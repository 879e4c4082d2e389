// Stand-in for the host platform: SQL text with its parameters; appended pieces are joined by a space.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(Object text) {
        sql.append(' ').append(text);
        return this;
    }

    public SqlBuilder append(String text, Object... values) {
        sql.append(' ').append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    public SqlBuilder appendIn(String column, Object values) {
        Collection<?> list = values instanceof Collection ? (Collection<?>) values
                : values instanceof Object[] ? Arrays.asList((Object[]) values) : List.of(values);
        sql.append(' ').append(column).append(" IN (");
        if (list.isEmpty()) {
            sql.append("NULL");
        }
        int i = 0;
        for (Object v : list) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(v);
        }
        sql.append(")");
        return this;
    }

    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        sql.append(' ').append(other.sql);
        params.addAll(other.params);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
