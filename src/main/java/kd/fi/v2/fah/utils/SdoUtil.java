/*
 * Turns a SimpleDynamicObject into a nested map keyed by property name, following the property
 * list of its dynamic type. Collection properties call toMap on each entry object and yield a list
 * of maps. Base-data properties yield their referenced id as a Long. Other properties are copied,
 * with dates turned into short-format strings.
 */
package kd.fi.v2.fah.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.fi.ai.util.DateUtil;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.models.dynamic.SimpleBasedataProp;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicCollectionProperty;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicProperty;

public class SdoUtil {

    /**
     * Convert simple dynamic object into map
     *
     * @param sdo Simple dynamic object
     * @return Map data
     */
    public static Map<String, Object> toMap(SimpleDynamicObject sdo) {
        Map<String, Object> map = new HashMap<>(16);
        // Prerequisite judgment
        if (null == sdo.getDynamicObjectType() || null == sdo.getDataStorage()) {
            // An object with no type or storage, or a type with no properties, yields an empty
            // map, not null.
            return map;
        }
        // DynamicObject attribute collection
        if (null == sdo.getDynamicObjectType().getProps() || 0 == sdo.getDynamicObjectType().getProps().size()) {
            return map;
        }
        // Traverse the SDO attribute collection
        for (SimpleDynamicProperty prop : sdo.getDynamicObjectType().getProps()) {
            if (prop instanceof SimpleDynamicCollectionProperty) {
                SimpleDynamicCollectionProperty collectionProperty = (SimpleDynamicCollectionProperty) prop;
                Object entryValue = sdo.get(collectionProperty.getName());
                // Only a SimpleDynamicObject[] value is expanded; any other value under a
                // collection property is left out.
                if ( !(entryValue instanceof SimpleDynamicObject[])) {
                    continue;
                }
                SimpleDynamicObject[] entries = (SimpleDynamicObject[]) entryValue;
                List<Map<String, Object>> list = new LinkedList<>();
                for (SimpleDynamicObject entry : entries) {
                    Map<String, Object> entryMap = SdoUtil.toMap(entry);
                    // Entries that map to nothing are dropped, and a collection with no remaining
                    // entries gets no key at all.
                    if ( !entryMap.isEmpty()) {
                        list.add(entryMap);
                    }
                }
                if (list.isEmpty()) {
                    continue;
                }
                map.put(collectionProperty.getName(), list);
            } else if (prop instanceof SimpleBasedataProp) {
                SimpleBasedataProp basedataProp = (SimpleBasedataProp) prop;
                Object value = sdo.get(basedataProp.getRefIdProp().getName());
                // The id is read through the ref id property but stored under the base-data
                // property's own name, with 0 as the default passed to the converter.
                Long v = ObjectConverterFactory.getLong(value, 0L);
                map.put(basedataProp.getName(), v);
            } else {
                // basic attribute processing
                Object value = sdo.get(prop.getName());
                // Null basic values are omitted, so to callers an absent key and a null value look
                // the same.
                if (null == value) {
                    continue;
                }
                if (value instanceof Date) {
                    // Dates are stored as formatted strings, not Date objects.
                    value = DateUtil.getShortFormat().format(value);
                }
                map.put(prop.getName(), value);
            }
        }
        return map;
    }
}
