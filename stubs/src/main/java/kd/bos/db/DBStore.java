// Stand-in for the host platform: the one in-memory H2 database behind every route, its
// connections and its start-up schema (the schema/*.sql resources and the tables of the entities).
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ArrayDataSet;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;

public final class DBStore {
    private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=20000;MODE=MSSQLServer;"
            + "DATABASE_TO_UPPER=TRUE;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,USER,TYPE,LEVEL,NUMBER,TOP,SEQ,NAME";
    private static final ConcurrentLinkedQueue<Connection> FREE = new ConcurrentLinkedQueue<>();
    private static volatile boolean started;

    private DBStore() {
    }

    /** Creates the schema on first use: the schema/*.sql scripts, then the tables of every entity. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        for (String script : listResources("schema", ".sql")) {
            runScript(readResource(script));
        }
        EntityMetadataCache.createAllTables();
    }

    /** A new connection for a transaction of its own. */
    public static Connection begin() {
        Connection c = borrow();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return c;
    }

    public static void finish(Connection c, boolean rollback) {
        try {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        FREE.add(c);
    }

    private static Connection borrow() {
        if (!started) {
            start();
        }
        Connection c = FREE.poll();
        if (c != null) {
            return c;
        }
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface SqlWork<T> {
        T run(Connection c) throws SQLException;
    }

    /** Runs the work on the thread's transaction, or on a connection of its own that commits at once. */
    public static <T> T work(SqlWork<T> work) {
        Connection c = TX.current();
        boolean own = c == null;
        if (own) {
            c = borrow();
        }
        try {
            return work.run(c);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            if (own) {
                FREE.add(c);
            }
        }
    }

    /** Schema changes go through a connection of their own, so they never end a caller's transaction. */
    public static void ddl(String sql) {
        Connection c = borrow();
        try (Statement st = c.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        } finally {
            FREE.add(c);
        }
    }

    /** A change committed at once on a connection of its own, outside any caller's transaction. */
    public static void autonomous(String sql, Object[] params) {
        Connection c = borrow();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        } finally {
            FREE.add(c);
        }
    }

    public static void runScript(String script) {
        for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
            if (!sql.trim().isEmpty()) {
                ddl(sql);
            }
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toDb(params[i]));
        }
    }

    public static Object toDb(Object v) {
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    public static DataSet query(String sql, Object[] params) {
        return work(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return toDataSet(rs);
                }
            }
        });
    }

    public static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            Class<?> type;
            try {
                type = Class.forName(md.getColumnClassName(i + 1));
            } catch (ClassNotFoundException e) {
                type = Object.class;
            }
            fields[i] = new Field(md.getColumnLabel(i + 1), new DataType(type));
        }
        RowMeta meta = new RowMeta(fields);
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = rs.getObject(i + 1);
            }
            rows.add(new PersistedArrayRow(meta, values, false));
        }
        return new ArrayDataSet(meta, rows);
    }

    public static int execute(String sql, Object[] params) {
        return work(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static void executeBatch(String sql, List<Object[]> rows) {
        work(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : rows) {
                    bind(ps, row);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    public static boolean tableExists(String table) {
        DataSet ds = query("select 1 from INFORMATION_SCHEMA.TABLES where TABLE_NAME = ?", new Object[] { table.trim().toUpperCase() });
        return ds.hasNext();
    }

    public static List<String> columnNames(String table) {
        List<String> names = new ArrayList<>();
        DataSet ds = query("select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = ? order by ORDINAL_POSITION",
                new Object[] { table.trim().toUpperCase() });
        ds.forEach(r -> names.add(r.getString("COLUMN_NAME").toLowerCase()));
        return names;
    }

    /** Names of the classpath resources in a folder, with the given ending, in name order. */
    public static List<String> listResources(String folder, String suffix) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = DBStore.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (var files = Files.list(Paths.get(url.toURI()))) {
                        files.map(Path::getFileName).map(Path::toString).filter(n -> n.endsWith(suffix))
                                .forEach(n -> names.add(folder + "/" + n));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String n = e.nextElement().getName();
                        if (n.startsWith(folder + "/") && n.endsWith(suffix) && n.indexOf('/', folder.length() + 1) < 0) {
                            names.add(n);
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    public static String readResource(String name) {
        try (InputStream in = DBStore.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
