// Stand-in for another application's code: classifies values as scalar or enumerable and walks their items.
package kd.fi.bd.util.data;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class IDataValueUtil {

    /** null */
    private static final int Enum_Type_Null = -1;
    /** a single value */
    private static final int Enum_Type_Scalar = 0;
    /** an array, primitive or not */
    private static final int Enum_Type_Array = 1;
    /** an Iterable, including every Collection */
    private static final int Enum_Type_Iterable = 2;
    /** an Iterator or Enumeration, consumed when walked */
    private static final int Enum_Type_Iterator = 3;

    /**
     * Classifies a value: -1 for null, 0 for a single value, and a positive code for anything whose
     * items can be walked (1 array, 2 Iterable, 3 Iterator or Enumeration).
     */
    public static int getObjectEnumType(Object src) {
        if (src == null) {
            return Enum_Type_Null;
        }
        if (src.getClass().isArray()) {
            return Enum_Type_Array;
        }
        if (src instanceof Iterable) {
            return Enum_Type_Iterable;
        }
        if (src instanceof Iterator || src instanceof Enumeration) {
            return Enum_Type_Iterator;
        }
        return Enum_Type_Scalar;
    }

    /**
     * Passes each item with its index to the consumer. A single value is passed once with index 0
     * and null passes nothing.
     */
    @SuppressWarnings("unchecked")
    public static <T> void enumerateObject(Object src, BiConsumer<Integer, T> itemConsumer) {
        if (itemConsumer == null) {
            return;
        }
        int index = 0;
        switch (getObjectEnumType(src)) {
            case Enum_Type_Null:
                return;
            case Enum_Type_Array:
                int length = Array.getLength(src);
                for (; index < length; index++) {
                    itemConsumer.accept(index, (T) Array.get(src, index));
                }
                return;
            case Enum_Type_Iterable:
                for (Object item : (Iterable<?>) src) {
                    itemConsumer.accept(index++, (T) item);
                }
                return;
            case Enum_Type_Iterator:
                if (src instanceof Iterator) {
                    Iterator<?> it = (Iterator<?>) src;
                    while (it.hasNext()) {
                        itemConsumer.accept(index++, (T) it.next());
                    }
                } else {
                    Enumeration<?> en = (Enumeration<?>) src;
                    while (en.hasMoreElements()) {
                        itemConsumer.accept(index++, (T) en.nextElement());
                    }
                }
                return;
            default:
                itemConsumer.accept(0, (T) src);
        }
    }

    /**
     * Copies the items into a new list; see {@link #enumerateObject(Object, BiConsumer)}.
     */
    public static List<Object> enumerateObjectToList(Object src) {
        return enumerateObjectToList(src, null);
    }

    /**
     * Copies the items into a new list, each passed through the converter when one is given.
     */
    public static List<Object> enumerateObjectToList(Object src, Function<Object, Object> converter) {
        List<Object> result = new ArrayList<>(src instanceof Collection ? ((Collection<?>) src).size() : 8);
        enumerateObject(src, (index, item) -> result.add(converter != null ? converter.apply(item) : item));
        return result;
    }

    /**
     * Reads a text flag: null or blank gives null, "true" or "1" (any case, trimmed) gives true,
     * anything else false.
     */
    public static Boolean getBoolean(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.isEmpty()) {
            return null;
        }
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
