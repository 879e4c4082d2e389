package kd.fi.v2.fah.converters;

import kd.bos.dataentity.entity.ILocaleString;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

/**
 * Converts a value to the type of the property that receives it. The conversion itself is the one
 * of {@link ObjectConverterFactory#convert(Object, Class)}; this helper only takes the target type
 * first and adds what property values need.
 */
public final class ObjectConvertHelper {

    private ObjectConvertHelper() {
    }

    /**
     * Blank text given for a non-text type reads as no value. A multilingual text property keeps
     * the text of the value, the form in which it is stored.
     *
     * @param targetType the property type; null or Object leaves the value unchanged
     * @param value      the value to convert
     * @return the converted value, or null for no value
     */
    public static Object convert(Class<?> targetType, Object value) {
        if (value == null || targetType == null) {
            return value;
        }
        // This check runs before the blank-text rule, so blank text given for a multilingual
        // property stays text and does not become null.
        if (ILocaleString.class.isAssignableFrom(targetType)) {
            return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
        }
        // Without this, blank text for a number type would reach a parser and throw. For example,
        // "  " for Long throws NumberFormatException in LongConverter.
        if (targetType != String.class && value instanceof CharSequence && value.toString().trim().isEmpty()) {
            return null;
        }
        return ObjectConverterFactory.convert(value, targetType);
    }
}
