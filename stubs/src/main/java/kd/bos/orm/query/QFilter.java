// Stand-in for the host platform: a filter on entity properties (dotted paths walk references
// and entries), turned into SQL by the query compiler of the stand-in ORM.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter {
    private static final Pattern SIMPLE = Pattern.compile("^\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<)\\s*(.+?)\\s*$");

    private final String property;
    private final String cp;
    private final Object value;
    private final boolean sqlExpression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean sqlExpression) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.sqlExpression = sqlExpression;
    }

    /** A filter whose value is a SQL expression (a sub query, for instance). */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        return new QFilter(property, cp, sql, true);
    }

    /** A filter written as "property operator literal". */
    public static QFilter of(String expression) {
        Matcher m = SIMPLE.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expression);
        }
        String literal = m.group(3);
        Object v = literal.startsWith("'") ? literal.substring(1, literal.length() - 1)
                : literal.contains(".") ? (Object) new java.math.BigDecimal(literal) : (Object) Long.valueOf(literal);
        return new QFilter(m.group(1), m.group(2), v);
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] { "AND", other });
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] { "OR", other });
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isSqlExpression() {
        return sqlExpression;
    }

    /** The filters joined to this one, each as {"AND"|"OR", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
