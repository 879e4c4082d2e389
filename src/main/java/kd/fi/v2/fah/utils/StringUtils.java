package kd.fi.v2.fah.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * String helpers of the fah code.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null, and for a value whose text is empty or only white space.
     */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * Null-safe equality: two nulls are equal, null and any text are not.
     */
    public static boolean isEquals(String left, String right) {
        return Objects.equals(left, right);
    }

    /**
     * True when the text is not empty and consists of decimal digits only, e.g. "12" but not
     * "-1", "1.5" or "".
     */
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Character.isDigit also accepts non-ASCII Unicode digits, so such text counts as
            // numeric too.
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the items with ",", e.g. [fid, fnumber] gives "fid,fnumber". Null items are skipped;
     * a null or empty collection gives "".
     */
    public static String collectionToString(Collection<String> items) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        // The capacity is only a sizing guess of 16 characters per item.
        StringBuilder buffer = new StringBuilder(items.size() * 16);
        for (String item : items) {
            if (item == null) {
                continue;
            }
            if (buffer.length() > 0) {
                buffer.append(',');
            }
            buffer.append(item);
        }
        return buffer.toString();
    }

    /**
     * Splits the text at every delimiter without regular expressions. Empty pieces are kept, so
     * "a,,b" gives [a, "", b]; a null text gives an empty list.
     */
    public static List<String> fastSplit(String text, char delimiter) {
        List<String> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        int start = 0;
        int pos;
        while ((pos = text.indexOf(delimiter, start)) >= 0) {
            result.add(text.substring(start, pos));
            start = pos + 1;
        }
        // The text after the last delimiter is always added. A trailing delimiter therefore adds
        // an empty piece: "a," gives [a, ""], unlike String.split.
        result.add(text.substring(start));
        return result;
    }

    /**
     * Scans left from pos (inclusive) for the first quote character that is not escaped and
     * returns its index, or -1 when there is none. A quote is escaped when an odd number of escape
     * characters stands right before it.
     *
     * @param source text to scan
     * @param pos    start position of the scan
     * @param quote  quote character, e.g. '"'
     * @param escape escape character, e.g. '\\'
     */
    public static int findWordLeftPos(char[] source, int pos, char quote, char escape) {
        if (source == null) {
            return -1;
        }
        // A pos past the end is clamped to the last index. A negative pos scans nothing and
        // returns -1.
        for (int i = Math.min(pos, source.length - 1); i >= 0; i--) {
            if (source[i] == quote && !isEscaped(source, i, escape)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the quoted word that ends at pos, scanning left to its opening quote, and returns its
     * text without the quotes and with escape characters removed. For example, in
     * {"key":"value"} the position before the closing quote of key gives "key". Without an
     * opening quote the text from the start of the source is returned; a position before the
     * start gives "".
     */
    public static String parseWord(char[] source, int pos, char quote, char escape) {
        if (source == null || pos < 0) {
            return "";
        }
        int end = Math.min(pos, source.length - 1);
        // start is one past the opening quote, or 0 when there is none. It never exceeds end + 1,
        // so the buffer capacity is never negative.
        int start = findWordLeftPos(source, end, quote, escape) + 1;
        StringBuilder word = new StringBuilder(end - start + 1);
        for (int i = start; i <= end; i++) {
            // An escape character at the very end has nothing to escape and is kept as it stands.
            if (source[i] == escape && i < end) {
                // The escaped character is kept, the escape character is dropped.
                word.append(source[++i]);
            } else {
                word.append(source[i]);
            }
        }
        return word.toString();
    }

    private static boolean isEscaped(char[] source, int pos, char escape) {
        int escapeCnt = 0;
        // Only the unbroken run of escapes right before pos is counted. With two escapes before a
        // quote the quote is not escaped, because the escapes pair up.
        for (int i = pos - 1; i >= 0 && source[i] == escape; i--) {
            escapeCnt++;
        }
        return (escapeCnt & 1) == 1;
    }

    /**
     * Splits the text into runs of non-digits and runs of digits, e.g. "ftxtattr12" gives
     * ["ftxtattr", 12] and "a1b2" gives ["a", 1, "b", 2]. Digit runs become Integer pieces; a run
     * too long for an int stays text. A null or empty text gives an empty array.
     */
    public static Object[] splitTextAndNumber(String text) {
        if (text == null || text.isEmpty()) {
            return new Object[0];
        }
        List<Object> pieces = new ArrayList<>(2);
        int start = 0;
        boolean digitRun = Character.isDigit(text.charAt(0));
        // Running i up to the text length flushes the last run. Each boundary flips between digits
        // and non-digits, so toggling digitRun is enough.
        for (int i = 1; i <= text.length(); i++) {
            if (i == text.length() || Character.isDigit(text.charAt(i)) != digitRun) {
                String piece = text.substring(start, i);
                pieces.add(digitRun ? toInteger(piece) : piece);
                start = i;
                digitRun = !digitRun;
            }
        }
        return pieces.toArray();
    }

    private static Object toInteger(String digits) {
        try {
            return Integer.valueOf(digits);
        } catch (NumberFormatException ex) {
            return digits;
        }
    }

    /**
     * The UTF-8 bytes of the text as a stream; null gives null.
     */
    public static InputStream getInputStream(String text) {
        return text == null ? null : new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
