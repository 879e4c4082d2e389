package kd.fi.v2.fah.converters.common;

/**
 * Converts a value of any type to T.
 *
 * @param <T> target type
 */
@FunctionalInterface
public interface Converter<T> {

    /**
     * @param source       value to convert
     * @param defaultValue result when the source gives no value
     * @return the converted value
     */
    T convert(Object source, T defaultValue);

    /**
     * Converts with null as the default value.
     */
    default T convert(Object source) {
        return convert(source, null);
    }

    /**
     * Whether the source converts to a non-null value. A conversion that throws counts as false.
     */
    default boolean test(Object source) {
        // Only RuntimeException counts as false. An Error from the converter still propagates.
        try {
            return convert(source, null) != null;
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
