// Stand-in for the host platform: how formula operators treat values (numbers as BigDecimal, text,
// TRUE/FALSE, dates; a base data object counts as its id).
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

final class ExprValues {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd"};
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private ExprValues() {
    }

    /** A base data object takes part in operators through its id. */
    private static Object unwrap(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    static boolean isNumeric(Object value) {
        value = unwrap(value);
        if (value instanceof Number) {
            return true;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) {
                return false;
            }
            try {
                new BigDecimal(text);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /** The value as a number; null and empty text count as zero. */
    static BigDecimal toNumber(Object value) {
        value = unwrap(value);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: '" + text + "'");
        }
    }

    /** TRUE for true, a non-zero number, or the text "true" / "1". */
    static boolean toBoolean(Object value) {
        value = unwrap(value);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return toNumber(value).signum() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        return false;
    }

    static String toText(Object value) {
        value = unwrap(value);
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
                    && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    /** The value as a date, or null when it is none (dates may also be written as text). */
    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            for (String pattern : DATE_PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                try {
                    return format.parse(text);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    /**
     * Equality as the = operator sees it: numbers by value (1 = 1.00), dates by time, TRUE/FALSE by
     * truth, other values by their text. Null equals null and empty text.
     */
    static boolean isEqual(Object left, Object right) {
        Object l = unwrap(left);
        Object r = unwrap(right);
        if (l == null || r == null) {
            return toText(l).isEmpty() && toText(r).isEmpty();
        }
        if ((l instanceof Number || r instanceof Number) && isNumeric(l) && isNumeric(r)) {
            return toNumber(l).compareTo(toNumber(r)) == 0;
        }
        if (l instanceof Boolean || r instanceof Boolean) {
            return toBoolean(l) == toBoolean(r);
        }
        if (l instanceof Date || r instanceof Date) {
            Date ld = toDate(l);
            Date rd = toDate(r);
            return ld != null && rd != null && ld.getTime() == rd.getTime();
        }
        return toText(l).equals(toText(r));
    }

    /**
     * Ordering for &gt; &gt;= &lt; &lt;=: numbers by value, dates by time, other values by their text. A
     * comparison with null is false.
     */
    static boolean compare(Object left, Object right, IntPredicate test) {
        Object l = unwrap(left);
        Object r = unwrap(right);
        if (l == null || r == null) {
            return false;
        }
        int c;
        if ((l instanceof Number || r instanceof Number) && isNumeric(l) && isNumeric(r)) {
            c = toNumber(l).compareTo(toNumber(r));
        } else if ((l instanceof Date || r instanceof Date) && toDate(l) != null && toDate(r) != null) {
            c = toDate(l).compareTo(toDate(r));
        } else {
            c = toText(l).compareTo(toText(r));
        }
        return test.test(c);
    }

    /** Text match: % stands for any run of characters and _ for one; a pattern without them matches as a part. */
    static boolean like(Object value, Object pattern) {
        String text = toText(value);
        String p = toText(pattern);
        if (p.indexOf('%') < 0 && p.indexOf('_') < 0) {
            return text.contains(p);
        }
        StringBuilder regex = new StringBuilder();
        for (char ch : p.toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static Date addDays(Date date, BigDecimal days) {
        return new Date(date.getTime() + days.multiply(BigDecimal.valueOf(DAY_MILLIS)).longValue());
    }

    /** Numbers add up; a date plus a number moves by days; with non-numeric text both sides are joined as text. */
    static Object add(Object left, Object right) {
        Object l = unwrap(left);
        Object r = unwrap(right);
        if (l instanceof Date && (r == null || isNumeric(r))) {
            return addDays((Date) l, toNumber(r));
        }
        if (r instanceof Date && (l == null || isNumeric(l))) {
            return addDays((Date) r, toNumber(l));
        }
        if (isText(l) || isText(r)) {
            return toText(l) + toText(r);
        }
        return toNumber(l).add(toNumber(r));
    }

    private static boolean isText(Object value) {
        return value instanceof String && !((String) value).trim().isEmpty() && !isNumeric(value);
    }

    /** Numbers subtract; a date minus a number moves back by days; a date minus a date gives the days between. */
    static Object subtract(Object left, Object right) {
        Object l = unwrap(left);
        Object r = unwrap(right);
        if (l instanceof Date && r instanceof Date) {
            BigDecimal millis = BigDecimal.valueOf(((Date) l).getTime() - ((Date) r).getTime());
            return millis.divide(BigDecimal.valueOf(DAY_MILLIS), MathContext.DECIMAL128);
        }
        if (l instanceof Date) {
            return addDays((Date) l, toNumber(r).negate());
        }
        return toNumber(l).subtract(toNumber(r));
    }

    static BigDecimal multiply(Object left, Object right) {
        return toNumber(left).multiply(toNumber(right));
    }

    static BigDecimal divide(Object left, Object right) {
        BigDecimal divisor = toNumber(right);
        if (divisor.signum() == 0) {
            throw new ArithmeticException("Division by zero");
        }
        return toNumber(left).divide(divisor, MathContext.DECIMAL128);
    }
}
