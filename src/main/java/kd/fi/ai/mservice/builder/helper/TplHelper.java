/*
 * Loads voucher templates from ai_vchtemplate by id. Each stored fxml text is turned into a
 * VCHTemplate through DapCache, then given its id, the build-business-voucher flag and an optional
 * entry sort option parsed from JSON.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.dap.DapCache;

public class TplHelper {
    private static String FormId_VchTemplate = "ai_vchtemplate";

    public TplHelper() {
    }

    /**
     * Ids with no row, or whose fxml is blank, are absent from the returned map.
     */
    public Map<Long, VCHTemplate> loadVchTemplates(Collection<Long> tmpIDs) {
        DynamicObjectCollection objs = QueryServiceHelper.query(FormId_VchTemplate, "id,fxml,newsortorder,buildbizvoucher",
                new QFilter[]{new QFilter("id", "in", tmpIDs)});
        Map<Long, VCHTemplate> tps = new HashMap();
        for (DynamicObject obj : objs) {
            String  toJson =  obj.getString("fxml");
            if (!StringUtils.isBlank(toJson)) {
                VCHTemplate vchTemplate = DapCache.getTemplate(obj.getLong("id"),toJson);
                vchTemplate.setId(obj.getString("id"));
                vchTemplate.setBuildbizvoucher(obj.getBoolean("buildbizvoucher"));
                // The sort option is deserialized only when newsortorder is non-blank, and
                // otherwise it is left as DapCache returned it.
                if(StringUtils.isNotBlank(obj.get("newsortorder"))){
                    String newSortObj = (String) obj.get("newsortorder");
                    vchTemplate.setEntryNewSortOption(SerializationUtils.fromJsonString(newSortObj, VchTplEntryNewSortOption.class));
                }
                tps.put(obj.getLong("id"),vchTemplate);
            }
        }
        return tps;
    }

    /**
     * Passes no template text, unlike loadVchTemplates, which passes the fxml column.
     */
    public VCHTemplate loadVchTemplate(Long tpPK) {
        return DapCache.getTemplate(tpPK,null);
    }

}
