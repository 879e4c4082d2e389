package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Voucher templates of external data (templates whose source bill is the event class entity).
 */
public final class EventVchTemplateUtil {

    private static final String EVENT_CLASS = "ai_eventclass";

    private EventVchTemplateUtil() {
    }

    /**
     * Ids of the enabled external data templates the org may use.
     *
     * @param orgId the org
     * @param entity the template entity (ai_vchtemplate)
     */
    public static List<Long> getTemplate(Long orgId, String entity) {
        List<Long> ids = new ArrayList<>();
        // Any enable value other than "0" passes. The base data filter keeps templates the org may
        // use, not only its own.
        QFilter[] filters = new QFilter[] { new QFilter("fsourcebill", "=", EVENT_CLASS),
                new QFilter("enable", "!=", "0"), BaseDataServiceHelper.getBaseDataFilter(entity, orgId) };
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
