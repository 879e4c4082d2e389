/*
 * Turns arbitrary values into a requested Java type, with a fallback default. convert first
 * handles the cases that need no converter: void, Object or an already matching type, and enums
 * matched by constant name. It then asks getConverter, which maps the class name through
 * parseClassDataType to an entry of CommonDataTypeEnums, each holding one shared converter
 * instance. Converters return the default only for a null source, except DateConverter, which also
 * returns it when a chosen pattern fails to parse; bad numeric text throws. The typed getters at
 * the end are thin wrappers over convert.
 */
package kd.fi.v2.fah.converters.common;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ObjectConverterFactory {

    /**
     * 基础类型映射的转换器
     */
    public enum CommonDataTypeEnums {
        /**
         * 字符转换器-Byte
         */
        Byte(0, new ByteConverter()),

        /**
         * 字符转换器-Short
         */
        Short(1, new ShortConverter()),

        /**
         * 字符转换器-Integer
         */
        Integer(2, new IntegerConverter()),

        /**
         * 字符转换器-Long
         */
        Long(3, new LongConverter()),

        /**
         * 字符转换器-Double
         */
        Double(4, new DoubleConverter()),

        /**
         * 字符转换器-Float
         */
        Float(5, new FloatConverter()),

        /**
         * 字符转换器-BigInteger
         */
        BigInteger(6, new BigIntegerConverter()),

        /**
         * 字符转换器-BigDecimal
         */
        BigDecimal(7, new BigDecimalConverter()),

        /**
         * 字符转换器-Character
         */
        Character(8, new CharConverter()),

        /**
         * 字符转换器-String
         */
        String(9, new StringConverter()),

        /**
         * 字符转换器-Boolean
         */
        Boolean(10, new BooleanConverter()),

        /**
         * 字符转换器-Date
         */
        Date(11, new DateConverter()),

        /**
         * 字符转换器-Timestamp
         */
        Timestamp(12, new DateConverter()),

        /**
         * 字符转换器-Object
         */
        ObjectType(99, (source, defaultValue) -> source),
        ;
        int code;
        Converter<?> converter;

        /**
         * Each entry keeps one converter created with the enum, so the same instance is reused by
         * every call and across threads.
         */
        CommonDataTypeEnums(int code, Converter<?> converter) {
            this.code = code;
            this.converter = converter;
        }

        public int getCode() {
            return code;
        }

        public Converter<?> getConverter() {
            return converter;
        }
    }

    public static Converter<?> getConverter(Class<?> clazzType) {
        // A null class gets the ObjectType converter, which returns the source unchanged and
        // ignores the default. Any class name that parseClassDataType does not list gets the same
        // pass-through.
        return clazzType == null ? CommonDataTypeEnums.ObjectType.getConverter() : parseClassDataType(clazzType.getName()).getConverter();
    }

    /**
     * Classes are matched by their fully qualified name. Primitive names such as "int" map to their
     * wrapper entries. Any name not listed here maps to ObjectType.
     */
    public static CommonDataTypeEnums parseClassDataType(String className) {
        // Switching on a null String throws NullPointerException, so callers must pass a name;
        // getConverter checks for a null class before calling here.
        switch (className) {
            case "byte":
            case "java.lang.Byte":
                return CommonDataTypeEnums.Byte;
            case "short":
            case "java.lang.Short":
                return CommonDataTypeEnums.Short;
            case "int":
            case "java.lang.Integer":
                return CommonDataTypeEnums.Integer;
            case "long":
            case "java.lang.Long":
                return CommonDataTypeEnums.Long;
            case "double":
            case "java.lang.Double":
                return CommonDataTypeEnums.Double;
            case "float":
            case "java.lang.Float":
                return CommonDataTypeEnums.Float;
            case "java.math.BigInteger":
                return CommonDataTypeEnums.BigInteger;
            case "java.math.BigDecimal":
                return CommonDataTypeEnums.BigDecimal;
            case "char":
            case "java.lang.Character":
                return CommonDataTypeEnums.Character;
            case "java.lang.String":
                return CommonDataTypeEnums.String;
            case "boolean":
            case "java.lang.Boolean":
                return CommonDataTypeEnums.Boolean;
            case "java.sql.Date":
            case "java.util.Date":
                return CommonDataTypeEnums.Date;
            case "java.sql.Timestamp":
                return CommonDataTypeEnums.Timestamp;
        }
        return CommonDataTypeEnums.ObjectType;
    }


    /**
     * 对象类型转换
     *
     * @param source       当前转换对象
     * @param clazz        目标基础对象字节码
     * @param defaultValue 默认值
     * @return 目标类型对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object source, Class<T> clazz, T defaultValue) {
        // Only the primitive void.class is caught here. Void.class is not an enum and has no
        // entry, so it reaches the pass-through converter.
        if (clazz == void.class) {
            return null;
        }
        // A source that is already an instance of the target is returned as is, and the default is
        // not consulted. The null check keeps a null source out of this shortcut, so it reaches
        // the converter and gets the default. For a primitive target such as int.class, a boxed
        // Integer is not assignable, so it goes on to the converter matched by the name "int".
        if (clazz == null || clazz == Object.class || source != null && clazz.isAssignableFrom(source.getClass())) {
            return (T) source;
        }
        // Enums bypass the converter table. A null source gives null rather than the default. Text
        // is matched to a constant by exact, case-sensitive name, so for a constant RED, "RED"
        // gives RED, while "red" or an unknown name gives null.
        if (clazz.isEnum()) {
            if (source == null) {
                return null;
            }
            if (source instanceof Enum) {
                return (T) source;
            }
            String targetName = String.valueOf(source);
            for (Object v : clazz.getEnumConstants()) {
                if (((Enum<?>) v).name().equals(targetName)) {
                    return (T) v;
                }
            }
            return null;
        }
        // Converter failures such as NumberFormatException or IllegalArgumentException propagate
        // from here to the caller unchanged.
        T result = ((Converter<T>) getConverter(clazz)).convert(source, defaultValue);
        // DateConverter yields a java.util.Date, so the SQL date types are wrapped here.
        if (result instanceof Date && !clazz.isInstance(result)) {
            // Example: convert("2024.01.05", java.sql.Timestamp.class) parses to a java.util.Date
            // at local midnight, and its millisecond time is copied into a new Timestamp. A
            // default that is already of the target type passes the isInstance check and is
            // returned unwrapped.
            long time = ((Date) result).getTime();
            if (clazz == java.sql.Date.class) {
                return (T) new java.sql.Date(time);
            }
            if (clazz == java.sql.Timestamp.class) {
                return (T) new java.sql.Timestamp(time);
            }
        }
        return result;
    }

    /**
     * With no default, a null source yields null for every target type.
     */
    public static <T> T convert(Object source, Class<T> clazz) {
        return convert(source, clazz, null);
    }

    /**
     * 字符串转换器
     *
     */
    public static class StringConverter implements Converter<String> {
        @Override
        public String convert(Object source, String defaultValue) {
            // Any non-null value becomes its toString text, so numbers keep their own formatting;
            // for example, 1.0 stays "1.0".
            return source == null ? defaultValue : String.valueOf(source);
        }

        @Override
        public boolean test(Object source) {
            // Every non-null source counts as convertible, because String.valueOf accepts any
            // object.
            return source != null;
        }
    }

    /**
     * Long 转换器
     *
     */
    public static class LongConverter implements Converter<Long> {
        @Override
        public Long convert(Object source, Long defaultValue) {
            if (source == null) {
                return defaultValue;
            }
            // Numbers are narrowed with longValue, so 3.9 becomes 3. Other values go through
            // Long.parseLong on their text, which throws NumberFormatException for "3.9", " 5" or
            // "true".
            return source instanceof Number ? ((Number) source).longValue() : Long.parseLong(String.valueOf(source));
        }
    }

    /**
     * Integer 转换器
     *
     */
    public static class IntegerConverter implements Converter<Integer> {
        @Override
        public Integer convert(Object source, Integer defaultValue) {
            if (source == null) {
                return defaultValue;
            }
            // Same pattern as the Long converter: intValue truncates and wraps, so 3000000000L
            // becomes -1294967296, and non-numeric text throws NumberFormatException.
            return source instanceof Number ? ((Number) source).intValue() : Integer.parseInt(String.valueOf(source));
        }
    }

    /**
     * Float 转换器
     *
     */
    public static class FloatConverter implements Converter<Float> {
        @Override
        public Float convert(Object source, Float defaultValue) {
            if (source == null) {
                return defaultValue;
            }
            // floatValue can lose precision; for example, 16777217 becomes 16777216.0. Text goes
            // through Float.parseFloat, which accepts forms such as "1e3" and throws on empty
            // text.
            return source instanceof Number ? ((Number) source).floatValue() : Float.parseFloat(String.valueOf(source));
        }
    }

    /**
     * Double 转换器
     *
     */
    public static class DoubleConverter implements Converter<Double> {
        @Override
        public Double convert(Object source, Double defaultValue) {
            if (source == null) {
                return defaultValue;
            }
            // Double.parseDouble trims surrounding whitespace, unlike the integer parsers, so "
            // 2.5" converts while " 5" fails for Long.
            return source instanceof Number ? ((Number) source).doubleValue() : Double.parseDouble(String.valueOf(source));
        }
    }

    /**
     * Short 转换器
     *
     */
    public static class ShortConverter implements Converter<Short> {
        @Override
        public Short convert(Object source, Short defaultValue) {
            if (source == null) {
                return defaultValue;
            }
            // shortValue keeps only the low 16 bits, so 70000 becomes 4464, whereas
            // Short.parseShort throws NumberFormatException for text outside -32768 to 32767.
            return source instanceof Number ? ((Number) source).shortValue() : Short.parseShort(String.valueOf(source));
        }
    }

    /**
     * Boolean 转换器
     *
     */
    public static class BooleanConverter implements Converter<Boolean> {
        @Override
        public Boolean convert(Object source, Boolean defaultValue) {
            if (source == null) {
                return defaultValue;
            }
            if (source instanceof Boolean) {
                return (Boolean) source;
            }
            // Text is trimmed and lowercased with the English locale, so " YES " and "True" give
            // true. Every other value, including "no", an empty string and Integer 2, gives false
            // rather than the default. A number is compared by its text, so 1 is true but 1.0 is
            // false.
            switch (String.valueOf(source).trim().toLowerCase(Locale.ENGLISH)) {
                case "ok":
                case "y":
                case "yes":
                case "t":
                case "true":
                case "1":
                    return Boolean.TRUE;
            }
            return false;
        }
    }

    /**
     * Char 转换器
     *
     */
    public static class CharConverter implements Converter<Character> {
        @Override
        public Character convert(Object source, Character defaultValue) {
            if (source == null) {
                return defaultValue;
            }
            // Non-character values give the first character of their text, so 123 becomes '1'; an
            // empty string throws StringIndexOutOfBoundsException.
            return source instanceof Character ? (Character) source : String.valueOf(source).charAt(0);
        }
    }

    /**
     * Byte 转换器
     *
     */
    public static class ByteConverter implements Converter<Byte> {
        @Override
        public Byte convert(Object source, Byte defaultValue) {
            if (source == null) {
                return defaultValue;
            }
            // byteValue keeps the low 8 bits, so 200 becomes -56, while text outside -128 to 127
            // throws NumberFormatException.
            return source instanceof Number ? ((Number) source).byteValue() : Byte.parseByte(String.valueOf(source));
        }
    }

    public static class BigIntegerConverter implements Converter<BigInteger> {
        @Override
        public BigInteger convert(Object source, BigInteger defaultValue) {
            if (source == null) {
                return defaultValue;
            }
            // The source is classified by its class name, so an unlisted type such as AtomicLong
            // lands in ObjectType and is parsed from its text.
            final CommonDataTypeEnums dataType = parseClassDataType(source.getClass().getName());
            switch (dataType) {
                case Byte:
                case Short:
                case Integer:
                case Long:
                case Double:
                case Float:
                    // All primitive wrappers pass through longValue, so 2.7 becomes 2, and doubles
                    // beyond the long range are clamped to Long.MAX_VALUE or Long.MIN_VALUE.
                    return BigInteger.valueOf(((Number) source).longValue());
                case BigInteger:
                    return (BigInteger) source;
                case BigDecimal:
                    return ((BigDecimal) source).toBigInteger();
                case Boolean:
                    return (Boolean) source ? BigInteger.ONE : BigInteger.ZERO;
                case Character:
                case String:
                case ObjectType:
                    // BigInteger parsing accepts only an optional sign and digits, so "1.5" or
                    // "1e3" throws NumberFormatException.
                    return new BigInteger(String.valueOf(source));
                default:
                    // Reached for Date and Timestamp sources, which have no integer form here.
                    throw new IllegalStateException("Unsupported Data Type: " + dataType + ", Value=" + source);
            }
        }
    }

    public static class BigDecimalConverter implements Converter<BigDecimal> {
        @Override
        public BigDecimal convert(Object source, BigDecimal defaultValue) {
            if (source == null) {
                return defaultValue;
            }
            final CommonDataTypeEnums dataType = parseClassDataType(source.getClass().getName());
            switch (dataType) {
                case Byte:
                    return new BigDecimal((Byte) source);
                case Short:
                    return new BigDecimal((Short) source);
                case Integer:
                    return new BigDecimal((Integer) source);
                case Long:
                    return new BigDecimal((Long) source);
                case Double:
                    // BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 instead of
                    // its binary expansion. A Float is widened to double first, so 0.1f becomes
                    // 0.10000000149011612.
                    return BigDecimal.valueOf((Double) source);
                case Float:
                    return BigDecimal.valueOf((Float) source);
                case BigInteger:
                    return new BigDecimal((BigInteger) source);
                case BigDecimal:
                    return (BigDecimal) source;
                case Boolean:
                    return (Boolean) source ? BigDecimal.ONE : BigDecimal.ZERO;
                case Character:
                    return new BigDecimal((Character) source);
                case String:
                    // The String constructor accepts exponent forms such as "1.5E3" but throws
                    // NumberFormatException for surrounding spaces or empty text.
                    return new BigDecimal((String) source);
                case ObjectType:
                    return new BigDecimal(String.valueOf(source));
                default:
                    // As with BigInteger, only Date and Timestamp sources end up here.
                    throw new IllegalStateException("Unsupported Data Type: " + dataType + ", Value=" + source);
            }
        }
    }

    /**
     * Date 转换器
     *
     */
    public static class DateConverter implements Converter<Date> {

        /**
         * The formats are static, so every DateConverter instance shares them, including the
         * separate ones in the Date and Timestamp entries. SimpleDateFormat is not thread-safe,
         * which is why parsing locks on the chosen formatter. The formats use the JVM's default
         * time zone and locale and are lenient, so "2024.13.01" rolls over to January 2025.
         */
        private static final SimpleDateFormat Short_Year = new SimpleDateFormat("yyyy");

        private static final SimpleDateFormat Year_Month = new SimpleDateFormat("yyyy.MM");
        private static final SimpleDateFormat Month_Year = new SimpleDateFormat("MM.yyyy");

        private static final SimpleDateFormat Full_Date = new SimpleDateFormat("yyyy.MM.dd");
        private static final SimpleDateFormat Euro_Full_Date = new SimpleDateFormat("dd.MM.yyyy");

        private static final SimpleDateFormat Full_Date_Time = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        private static final SimpleDateFormat Euro_Full_Date_Time = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");


        protected DateConverter() {

        }

        @Override
        public Date convert(Object source, Date defaultValue) {
            if (source == null) {
                return defaultValue;
            }
            // Every listed separator is normalized to '.', so "2024-01-05", "2024/01/05" and
            // "2024_01_05" all become "2024.01.05" before the length is checked.
            final String buf = String.valueOf(source.toString()).trim().replace("-", ".").replace("$", ".").replace("_", ".").replace("/", ".").replace("\\", ".");
            final int length = buf.length();
            SimpleDateFormat formatter;
            if (length == 4) {
                // 19xx

                formatter = Short_Year;
            } else {
                // The value is treated as day first (month first for a year and month) when its
                // third character is '.', for example "25.12.2024". Strings shorter than 3
                // characters throw StringIndexOutOfBoundsException here.
                final boolean yearFirstFormat = buf.charAt(2) != '.';
                final boolean hasTime = buf.charAt(buf.length() - 3) != ':';
                // yyyy/MM/dd

                switch (length) {
                    case 10:
                        // Length 10 with '.' at index 2 means "dd.MM.yyyy", so "05.01.2024" is the
                        // fifth of January; otherwise the pattern is "yyyy.MM.dd".
                        formatter = yearFirstFormat ? Full_Date : Euro_Full_Date;
                        break;
                    // yyyy/MM

                    case 7:
                        // Length 7 picks "MM.yyyy" for "12.2024" and "yyyy.MM" for "2024.12";
                        // either parses to the first day of that month.
                        formatter = yearFirstFormat ? Year_Month : Month_Year;
                        break;
                    case 19:
                        // Length 19 means a date with seconds, such as "2024.01.05 13:45:10".
                        formatter = yearFirstFormat ? Full_Date_Time : Euro_Full_Date_Time;
                        break;
                    // value of millis

                    default:
                        try {
                            // Any other length is taken as epoch milliseconds, so "1700000000000"
                            // works. A 10-digit seconds value such as "1700000000" is instead
                            // routed to the date pattern above and comes back as the default.
                            return new Date(Long.parseLong(buf));
                        } catch (Exception ex) {
                            // Non-numeric text of an unmatched length, such as "2024.1.5", throws
                            // rather than returning the default.
                            throw new IllegalArgumentException("Not Support Date Format:" + buf, ex);
                        }
                }
            }

            synchronized (formatter) {
                try {
                    return formatter.parse(buf);
                } catch (ParseException e) {
                    // A failed pattern parse falls back to the default, unlike the
                    // epoch-milliseconds branch, which throws.
                    return defaultValue;
                }
            }
        }
    }


    /**
     * Each pair of typed getters delegates to convert with its boxed class. The one-argument form
     * passes null, so a null source returns null.
     */
    public static Boolean getBoolean(Object source, Boolean defaultValue) {
        return convert(source, Boolean.class, defaultValue);
    }

    public static Boolean getBoolean(Object source) {
        return convert(source, Boolean.class, null);
    }

    public static Date getDate(Object source, Date defaultValue) {
        return convert(source, Date.class, defaultValue);
    }

    public static Date getDate(Object source) {
        return convert(source, Date.class, null);
    }

    public static String getString(Object source, String defaultValue) {
        return convert(source, String.class, defaultValue);
    }

    public static String getString(Object source) {
        return convert(source, String.class, null);
    }

    public static Character getCharacter(Object source, Character defaultValue) {
        return convert(source, Character.class, defaultValue);
    }

    public static Character getCharacter(Object source) {
        return convert(source, Character.class, null);
    }

    public static BigInteger getBigInteger(Object source, BigInteger defaultValue) {
        return convert(source, BigInteger.class, defaultValue);
    }

    public static BigInteger getBigInteger(Object source) {
        return convert(source, BigInteger.class, null);
    }

    public static BigDecimal getBigDecimal(Object source, BigDecimal defaultValue) {
        return convert(source, BigDecimal.class, defaultValue);
    }

    public static BigDecimal getBigDecimal(Object source) {
        return convert(source, BigDecimal.class, null);
    }

    public static Long getLong(Object source, Long defaultValue) {
        return convert(source, Long.class, defaultValue);
    }

    public static Long getLong(Object source) {
        return convert(source, Long.class, null);
    }

    public static Integer getInteger(Object source, Integer defaultValue) {
        return convert(source, Integer.class, defaultValue);
    }

    public static Integer getInteger(Object source) {
        return convert(source, Integer.class, null);
    }

    public static Short getShort(Object source, Short defaultValue) {
        return convert(source, Short.class, defaultValue);
    }

    public static Short getShort(Object source) {
        return convert(source, Short.class, null);
    }

    public static Byte getByte(Object source, Byte defaultValue) {
        return convert(source, Byte.class, defaultValue);
    }

    public static Byte getByte(Object source) {
        return convert(source, Byte.class, null);
    }

    public static Double getDouble(Object source, Double defaultValue) {
        return convert(source, Double.class, defaultValue);
    }

    public static Double getDouble(Object source) {
        return convert(source, Double.class, null);
    }

    public static Float getFloat(Object source, Float defaultValue) {
        return convert(source, Float.class, defaultValue);
    }

    public static Float getFloat(Object source) {
        return convert(source, Float.class, null);
    }
}
