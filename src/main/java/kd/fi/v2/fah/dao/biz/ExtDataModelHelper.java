package kd.fi.v2.fah.dao.biz;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

/**
 * Which kind of model an external data record or event class belongs to: an old event class, whose
 * records are the ai_event rows themselves, or a new data model, whose records are kept in the
 * model's published entity ("fah_e_" + model number).
 */
public final class ExtDataModelHelper {

    private static final String ENTITY_EVENTCLASS = "ai_eventclass";
    private static final String CACHE_KEY_PREFIX = "fah_extdata_newmodel_";
    /**
     * Compared with the trimmed appversion, so surrounding spaces in stored values still match.
     */
    private static final String NEW_APP = String.valueOf(AppVersionEnum.NEW_APP.getCode());

    private ExtDataModelHelper() {
    }

    /**
     * Whether the event class is a new data model. The answer is kept for the rest of the request.
     *
     * @param modelId id of the event class (ai_eventclass / fah_ext_datamodel)
     * @return false also for an unknown class
     */
    public static boolean checkNewModelFromCache(Long modelId) {
        // Null and 0 give false at once, with no query and nothing cached.
        if (modelId == null || modelId == 0L) {
            return false;
        }
        // One key per model id. The answer lives only for the current request, so an appversion
        // change made during the request is not seen.
        return ThreadCache.get(CACHE_KEY_PREFIX + modelId, () -> {
            DynamicObject model = QueryServiceHelper.queryOne(ENTITY_EVENTCLASS, "appversion",
                    new QFilter[]{new QFilter("id", "=", modelId)});
            // A class that is not found caches false as well, so it is not looked up again in the
            // request.
            return model != null && isNewApp(model.getString("appversion"));
        });
    }

    /**
     * The event class of a record and the entity its vouchers are built from: "ai_event" for an
     * old event class, the model's published entity for a new data model. An unknown record gives
     * model id 0 and "ai_event".
     *
     * @param eventId id of an ai_event record
     */
    public static ModelIdAndBillType queryModelIdAndBillType(Object eventId) {
        DynamicObject event = QueryServiceHelper.queryOne(FormConstant.AI_EVENT,
                "eventclass.id modelid,eventclass.number modelnumber,eventclass.appversion appversion",
                new QFilter[]{new QFilter("id", "=", eventId)});
        if (event == null) {
            // Model id 0 marks a record that was not found.
            return new ModelIdAndBillType(0L, FormConstant.AI_EVENT);
        }
        // Read before the version check because both kinds of model return it.
        long modelId = event.getLong("modelid");
        if (isNewApp(event.getString("appversion"))) {
            return new ModelIdAndBillType(modelId, DataModelDaoImpl.getMetaEntityNumber(event.getString("modelnumber")));
        }
        return new ModelIdAndBillType(modelId, FormConstant.AI_EVENT);
    }

    private static boolean isNewApp(String appVersion) {
        // Null or any other value counts as an old event class.
        return appVersion != null && NEW_APP.equals(appVersion.trim());
    }

    /**
     * The event class of a record and the entity its vouchers are built from.
     */
    public static class ModelIdAndBillType {
        private final long modelId;
        private final String billType;

        public ModelIdAndBillType(long modelId, String billType) {
            this.modelId = modelId;
            this.billType = billType;
        }

        public long getModelId() {
            return modelId;
        }

        public String getBillType() {
            return billType;
        }
    }
}
