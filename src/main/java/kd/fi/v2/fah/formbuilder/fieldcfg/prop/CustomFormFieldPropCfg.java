package kd.fi.v2.fah.formbuilder.fieldcfg.prop;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One feature of a form field, e.g. its max length, with the type of its value. Feature
 * collections are keyed by the feature name.
 *
 * @param <T> type of the feature value
 */
public class CustomFormFieldPropCfg<T> {

    private final String featureName;

    private final T value;

    /**
     * Kept beside the value because the type argument is erased at run time, so this is the only
     * way to know T when value is null.
     */
    private final Class<T> valueType;

    private final LocaleString description;

    /**
     * @param description may be null
     */
    public CustomFormFieldPropCfg(String featureName, T value, Class<T> valueType, LocaleString description) {
        // Nothing is checked; null arguments are stored as given and the fields never change
        // afterwards.
        this.featureName = featureName;
        this.value = value;
        this.valueType = valueType;
        this.description = description;
    }

    public String getFeatureName() {
        return featureName;
    }

    public T getValue() {
        return value;
    }

    public Class<T> getValueType() {
        return valueType;
    }

    public LocaleString getDescription() {
        return description;
    }
}
