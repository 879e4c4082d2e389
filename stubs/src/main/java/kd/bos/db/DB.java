// Stand-in for the host platform: plain SQL on the H2 database, and id generation.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);

    public static void execute(DBRoute route, Object sql) {
        if (sql instanceof SqlBuilder) {
            DBStore.execute(((SqlBuilder) sql).getSql(), ((SqlBuilder) sql).getParams());
        } else {
            DBStore.execute((String) sql, null);
        }
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        DBStore.execute(sql, params);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return DBStore.execute(sql, params);
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        DBStore.executeBatch(sql, params);
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return DBStore.tableExists(table);
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        return DBStore.columnNames(table);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, Object sql) {
        if (sql instanceof SqlBuilder) {
            return DBStore.query(((SqlBuilder) sql).getSql(), ((SqlBuilder) sql).getParams());
        }
        return DBStore.query((String) sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DBStore.query(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DBStore.work(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                DBStore.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                } catch (java.sql.SQLException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public static long[] genGlobalLongIds(Integer count) {
        return genLongIds(null, count);
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = UUID.randomUUID().toString().replace("-", "");
        }
        return ids;
    }
}
