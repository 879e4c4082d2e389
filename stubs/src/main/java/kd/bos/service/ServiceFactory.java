// Stand-in for the host platform: the host's services, by interface.
package kd.bos.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IOrgService.class) {
            return (T) new IOrgService() {
                @Override
                public List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
                    List<Long> superiors = new ArrayList<>();
                    DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
                    for (DynamicObject p = org == null ? null : org.getDynamicObject("parent"); p != null; p = p.getDynamicObject("parent")) {
                        superiors.add(p.getLong("id"));
                    }
                    return superiors;
                }

                @Override
                public Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
                    Map<Long, List<Long>> superiors = new HashMap<>();
                    for (Long orgId : orgIds) {
                        superiors.put(orgId, getAllSuperiorOrgs(viewNumber, orgId));
                    }
                    return superiors;
                }
            };
        }
        if (type == kd.bos.coderule.api.ICodeRuleService.class) {
            return (T) new kd.bos.coderule.api.CodeRuleService();
        }
        throw new IllegalArgumentException("No stand-in for service " + type.getName());
    }
}
