// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean containsIgnoreCase(String text, String part) {
        return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
    }

    public static String join(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            sb.append(i == 0 ? "" : separator).append(values[i]);
        }
        return sb.toString();
    }

    public static String join(java.util.Collection<?> values, String separator) {
        return join(values == null ? null : values.toArray(), separator);
    }

    public static String join(Object[] values, char separator) {
        return join(values, String.valueOf(separator));
    }

    public static String[] split(String text, String separators) {
        return org.apache.commons.lang3.StringUtils.split(text, separators);
    }

    public static String substring(String text, int start, int end) {
        return org.apache.commons.lang3.StringUtils.substring(text, start, end);
    }
}
