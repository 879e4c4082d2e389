package kd.fi.ai.convert.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.convert.impl.AbstractConverter;
import kd.fi.ai.convert.impl.VchTemplateConverter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The value types the convert contexts handle themselves, and the converters of record types.
 * <ul>
 * <li>"basedata": a reference, written as its entity, id and number, read back as the id of the
 * record with that number (or the written id when the entity has no such record or no number);</li>
 * <li>"multibasedata": the rows of a multi-reference field (their "fbasedataid"), read back as the
 * list of ids;</li>
 * <li>"combo": a text value;</li>
 * <li>"tpl_head": a voucher template, written as its JSON, its multilingual texts and its entry
 * sort option, read back as the template;</li>
 * <li>"tpl_group": the business groups of a voucher template, read back as the list of groups.</li>
 * </ul>
 * Other types go to the converter of that type (ai_vchtemplate).
 */
final class ConvertValues {

    static final String BASEDATA = "basedata";

    static final String MULTIBASEDATA = "multibasedata";

    static final String COMBO = "combo";

    static final String TPL_HEAD = "tpl_head";

    static final String TPL_GROUP = "tpl_group";

    private static final String ATTR_ENTITY = "entity";

    private static final String ITEM = "item";

    private static final String ID = "id";

    private static final String NUMBER = "number";

    private static final String JSON = "json";

    private static final String LANG = "lang";

    private static final String ATTR_LOCALE = "locale";

    private static final String NEW_SORT_ORDER = "newsortorder";

    private ConvertValues() {
    }

    /**
     * A new converter of the given record type, or null.
     */
    static AbstractConverter converter(String type) {
        // A new converter for each call, because a converter keeps the element it is writing in
        // its root field.
        VchTemplateConverter template = new VchTemplateConverter();
        // Any type other than the template converter's own gives null, which both contexts turn
        // into an IllegalArgumentException.
        return template.getType().equals(type) ? template : null;
    }

    static Element basedata(String name, DynamicObject value) {
        Element element = DocumentHelper.createElement(name);
        // A null reference gives an element with no id and no number, which readBasedata reads
        // back as null.
        if (value != null) {
            writeReference(element, value);
        }
        return element;
    }

    static Element multiBasedata(String name, DynamicObjectCollection rows) {
        Element element = DocumentHelper.createElement(name);
        if (rows == null) {
            return element;
        }
        for (DynamicObject row : rows) {
            // The row holds either the referenced record or only its id.
            Object ref = row.get("fbasedataid");
            // An item is added even for a null ref. That empty item is skipped when read back, so
            // the id list can be shorter than the rows.
            Element item = element.addElement(ITEM);
            if (ref instanceof DynamicObject) {
                writeReference(item, (DynamicObject) ref);
            } else if (ref != null) {
                // A bare id has no entity attribute, so it is read back as a Long and must be
                // numeric.
                item.addElement(ID).setText(String.valueOf(ref));
            }
        }
        return element;
    }

    private static void writeReference(Element element, DynamicObject value) {
        element.addAttribute(ATTR_ENTITY, value.getDataEntityType().getName());
        element.addElement(ID).setText(String.valueOf(value.getPkValue()));
        String number = value.containsProperty(NUMBER) ? value.getString(NUMBER) : null;
        // The number child is always written, empty when missing; an empty number makes the reader
        // fall back to the id.
        element.addElement(NUMBER).setText(number == null ? "" : number);
    }

    static Element combo(String name, Object value) {
        Element element = DocumentHelper.createElement(name);
        element.setText(value == null ? "" : value.toString());
        return element;
    }

    static Element templateHead(String name, VCHTemplate template) {
        Element element = DocumentHelper.createElement(name);
        // Every key other than "json" is taken as the locale of one multilingual text.
        Map<String, String> jsons = template.serializeToString();
        for (Map.Entry<String, String> json : jsons.entrySet()) {
            if (JSON.equals(json.getKey())) {
                element.addElement(JSON).setText(json.getValue());
            } else {
                element.addElement(LANG).addAttribute(ATTR_LOCALE, json.getKey()).setText(json.getValue());
            }
        }
        if (template.getEntryNewSortOption() != null) {
            element.addElement(NEW_SORT_ORDER).setText(SerializationUtils.toJsonString(template.getEntryNewSortOption()));
        }
        return element;
    }

    static Element templateGroups(String name, VCHTemplate template) {
        // A fresh template holding only the groups, so the JSON carries the groups without the
        // rest of the template.
        VCHTemplate groups = new VCHTemplate();
        groups.setBizGroups(template.getBizGroups());
        Element element = DocumentHelper.createElement(name);
        element.addElement(JSON).setText(groups.serializeToString().get(JSON));
        return element;
    }

    /**
     * The id of the referenced record, or null for an empty element.
     */
    static Object readBasedata(Element element) {
        if (element == null) {
            return null;
        }
        return readReference(element);
    }

    /**
     * Returns null for a missing element, unlike readTemplateGroups, which returns an empty list.
     */
    static List<Long> readMultiBasedata(Element element) {
        if (element == null) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (Element item : element.elements(ITEM)) {
            Object id = readReference(item);
            if (id != null) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        return ids;
    }

    private static Object readReference(Element element) {
        String entity = element.attributeValue(ATTR_ENTITY);
        String id = element.elementText(ID);
        String number = element.elementText(NUMBER);
        // With neither an id nor a number there is no reference.
        if (StringUtils.isBlank(id) && StringUtils.isBlank(number)) {
            return null;
        }
        MainEntityType type = StringUtils.isBlank(entity) ? null : EntityMetadataCache.getDataEntityType(entity);
        Object found = null;
        // The number is looked up first, so the id of the local record with that number wins over
        // the written id, even when the two differ.
        if (type != null && StringUtils.isNotBlank(number) && type.getProperty(NUMBER) != null) {
            DynamicObject row = QueryServiceHelper.queryOne(entity, ID, new QFilter[] { new QFilter(NUMBER, "=", number) });
            if (row != null) {
                found = row.get(ID);
            }
        }
        if (found == null) {
            if (StringUtils.isBlank(id)) {
                return null;
            }
            // Without the entity's metadata there is no primary key type, and the id is taken as a
            // Long.
            IDataEntityProperty pk = type == null ? null : type.getPrimaryKey();
            // The id is kept as a Long unless the entity's key is not a LongProp, in which case it
            // stays trimmed text. For example, " 12 " on a long-keyed entity gives 12L. A
            // non-numeric id read as a Long throws NumberFormatException.
            found = pk == null || pk instanceof LongProp ? (Object) Long.valueOf(id.trim()) : id.trim();
        }
        return found;
    }

    static String readCombo(Element element) {
        if (element == null) {
            return null;
        }
        String text = element.getText();
        // Blank text reads back as null, so null written by combo() as "" round-trips to null.
        return StringUtils.isBlank(text) ? null : text;
    }

    static VCHTemplate readTemplateHead(Element element) {
        if (element == null) {
            return null;
        }
        LocaleString langs = new LocaleString();
        for (Element lang : element.elements(LANG)) {
            // One lang element per locale; a repeated locale keeps the last text.
            langs.put(lang.attributeValue(ATTR_LOCALE), lang.getText());
        }
        return VCHTemplate.deserializeFromString(element.elementText(JSON), langs);
    }

    static List<VchTplBizGroup> readTemplateGroups(Element element) {
        if (element == null) {
            // A missing element gives an empty list rather than null.
            return new ArrayList<>();
        }
        VCHTemplate groups = VCHTemplate.deserializeFromString(element.elementText(JSON), null);
        return groups == null ? new ArrayList<>() : groups.getBizGroups();
    }

    /**
     * Values shared while one package is read.
     */
    static Map<String, Object> newShared() {
        // A new map for each UnmarshallingContext, so shared values never outlive one read.
        return new HashMap<>(8);
    }
}
