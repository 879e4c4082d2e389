// Stand-in for the host platform: converts stored values to the type a caller asks for.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Clob;
import java.util.Date;

public class ObjectConverter {

    public static Object convert(Object value, Class<?> type, Object defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (type == null || type == Object.class || type.isInstance(value) && type != Date.class) {
            return value;
        }
        if (value instanceof Clob) {
            try {
                Clob clob = (Clob) value;
                value = clob.getSubString(1, (int) clob.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (type == LocaleString.class) {
            // A multilingual field's value, as the ORM gives it.
            String text = value.toString();
            LocaleString locale = new OrmLocaleValue();
            if (text.trim().startsWith("{")) {
                com.alibaba.fastjson.JSON.parseObject(text).forEach((k, v) -> locale.put(k, v == null ? null : v.toString()));
            } else {
                locale.setLocaleValue(text);
            }
            return locale;
        }
        if (type == String.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : value instanceof Boolean ? ((Boolean) value ? 1L : 0L) : parse(value, defaultValue, s -> Long.valueOf(s.contains(".") ? new BigDecimal(s).longValue() : Long.parseLong(s)));
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : parse(value, defaultValue, s -> new BigDecimal(s).intValue());
        }
        if (type == BigDecimal.class) {
            return value instanceof BigDecimal ? value : value instanceof Number ? new BigDecimal(value.toString()) : parse(value, defaultValue, BigDecimal::new);
        }
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String s = value.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (type == Date.class) {
            if (value instanceof java.sql.Timestamp || value instanceof java.sql.Date) {
                return new Date(((Date) value).getTime());
            }
            if (value instanceof Date) {
                return value;
            }
            if (value instanceof java.time.LocalDateTime) {
                return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
            }
            if (value instanceof java.time.LocalDate) {
                return java.sql.Date.valueOf((java.time.LocalDate) value);
            }
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            return parse(value, defaultValue, s -> s.length() <= 10 ? java.sql.Date.valueOf(s) : java.sql.Timestamp.valueOf(s.replace('T', ' ')));
        }
        return value;
    }

    private static Object parse(Object value, Object defaultValue, java.util.function.Function<String, Object> parser) {
        String s = value.toString().trim();
        return s.isEmpty() ? defaultValue : parser.apply(s);
    }
}
