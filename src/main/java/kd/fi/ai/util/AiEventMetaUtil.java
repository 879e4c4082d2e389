package kd.fi.ai.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

/**
 * The entity type of an external data (event) class, the type that formulas and conditions over
 * its data are compiled against.
 */
public final class AiEventMetaUtil {

    private static final String ENTITY_EVENTCLASS = "ai_eventclass";
    private static final String ENTITY_ORG = "bos_org";
    private static final String ENTITY_ASSISTANT = "bos_assistantdata_detail";

    private static final String TYPE_ENTRY = "entry";
    private static final String TYPE_BASEDATA = "basedata";
    private static final String TYPE_ASSISTANT = "assistant";
    private static final String TYPE_NUMBER = "number";
    private static final String TYPE_DATE = "date";
    private static final String TYPE_BOOLEAN = "boolean";

    private AiEventMetaUtil() {
    }

    /**
     * A class of the new data models is the published entity of its model ("fah_e_" + number).
     * A class of the old kind keeps its data as JSON in ai_event.data_tag, so its type is built
     * from its field list: the record's id, number and org, each header field, and each entry
     * field as an entry with its own fields.
     *
     * @param eventClassId id of the event class (ai_eventclass)
     */
    public static MainEntityType getEntityType(long eventClassId) {
        DynamicObject eventClass = QueryServiceHelper.queryOne(ENTITY_EVENTCLASS, "id,number,appversion",
                new QFilter[]{new QFilter("id", "=", eventClassId)});
        if (eventClass == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("外部数据类型不存在，ID：%s。",
                    "AiEventMetaUtil_0", "fi-ai-common"), eventClassId));
        }
        String number = eventClass.getString("number");
        // The stored appversion is compared as text with the code's decimal form.
        if (String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(eventClass.getString("appversion"))) {
            return MetadataServiceHelper.getDataEntityType(DataModelDaoImpl.getMetaEntityNumber(number));
        }
        return buildEventType(eventClassId, number);
    }

    private static MainEntityType buildEventType(long eventClassId, String number) {
        MainEntityType type = new MainEntityType();
        type.setName(number);
        LongProp pk = new LongProp();
        pk.setName("id");
        type.setPrimaryKey(type.registerProperty(pk));
        // id, number and org are registered first. Header fields with these names are skipped by
        // the check below, so these fixed types win.
        type.registerProperty(newProperty("number", "txt", null));
        type.registerProperty(newProperty("org", TYPE_BASEDATA, ENTITY_ORG));

        // Loads the full class to read its field entries. The query above read only id, number and
        // appversion.
        DynamicObject eventClass = BusinessDataServiceHelper.loadSingle(eventClassId, ENTITY_EVENTCLASS);
        DynamicObjectCollection fields = eventClass.getDynamicObjectCollection("fieldentryentity");
        for (DynamicObject field : fields) {
            String fieldName = field.getString("fieldname");
            String fieldType = field.getString("fieldtype");
            if (TYPE_ENTRY.equals(fieldType)) {
                EntryType entryType = new EntryType();
                entryType.setName(fieldName);
                // Links the entry to the header type it belongs to.
                entryType.setParent(type);
                LongProp entryPk = new LongProp();
                entryPk.setName("id");
                entryType.setPrimaryKey(entryType.registerProperty(entryPk));
                for (DynamicObject entryField : field.getDynamicObjectCollection("entryentity")) {
                    String entryFieldType = entryField.getString("entryfieldtype");
                    // Assistant fields always refer to bos_assistantdata_detail; entryrefobj_id is
                    // used only for other types.
                    String ref = TYPE_ASSISTANT.equals(entryFieldType) ? ENTITY_ASSISTANT : entryField.getString("entryrefobj_id");
                    entryType.registerProperty(newProperty(entryField.getString("entryfieldname"), entryFieldType, ref));
                }
                type.registerProperty(new EntryProp(fieldName, entryType));
            } else if (type.getProperty(fieldName) == null) {
                String ref = TYPE_ASSISTANT.equals(fieldType) ? ENTITY_ASSISTANT : field.getString("refobj_id");
                type.registerProperty(newProperty(fieldName, fieldType, ref));
            }
        }
        return type;
    }

    /**
     * A property for a field type of the event class: base data and assistant data are references,
     * numbers are decimals, dates and booleans keep their type, anything else is text.
     */
    private static DynamicProperty newProperty(String name, String fieldType, String refEntity) {
        DynamicProperty prop;
        // Assistant data becomes a base data reference as well. Its referenced entity comes from
        // the caller.
        if (TYPE_BASEDATA.equals(fieldType) || TYPE_ASSISTANT.equals(fieldType)) {
            BasedataProp ref = new BasedataProp();
            ref.setBaseEntityId(refEntity);
            prop = ref;
        } else if (TYPE_NUMBER.equals(fieldType)) {
            prop = new DynamicProperty(null, null, BigDecimal.class);
        } else if (TYPE_DATE.equals(fieldType)) {
            prop = new DynamicProperty(null, null, Date.class);
        } else if (TYPE_BOOLEAN.equals(fieldType)) {
            prop = new DynamicProperty(null, null, Boolean.class);
        } else {
            // Any other type, including null or "txt", becomes text.
            prop = new TextProp();
        }
        prop.setName(name);
        return prop;
    }
}
