/*
 * Stores custom form field property settings keyed by feature name, case-sensitive by default.
 * cacheFeature builds a setting from a name, type, value and optional description wrapped as a
 * locale string, stages it in the cache and returns this, so calls can be chained. flush must run
 * before staged features can be found by key.
 */
package kd.fi.v2.fah.storage.impl;

import kd.bos.dataentity.entity.LocaleString;
import kd.fi.v2.fah.formbuilder.fieldcfg.prop.CustomFormFieldPropCfg;

public class FormFieldFeatureCollection extends AbstractMutableArrayMapStorage<String, CustomFormFieldPropCfg> {

    public FormFieldFeatureCollection() {
    }

    public FormFieldFeatureCollection(CustomFormFieldPropCfg... features) {
        super(features, CustomFormFieldPropCfg.class, true);
    }

    public FormFieldFeatureCollection(CustomFormFieldPropCfg[] features, boolean caseSensitive) {
        super(features, CustomFormFieldPropCfg.class, caseSensitive);
    }

    @Override
    protected String getItemKey(CustomFormFieldPropCfg item) {
        return item != null ? item.getFeatureName() : null;
    }

    public <T> FormFieldFeatureCollection cacheFeature(String featureName, Class<T> classType, T value, String description) {
        this.cache(new CustomFormFieldPropCfg<>(featureName, value, classType, description == null ? null : new LocaleString(description)));
        return this;
    }

    public <T> FormFieldFeatureCollection cacheFeature(String featureName, Class<T> classType, T value) {
        return this.cacheFeature(featureName, classType, value, null);
    }
}
