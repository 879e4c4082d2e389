// Stand-in for the host platform: numbering for services.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        return new CodeRuleService().getBatchNumber(entity, data, orgId, count);
    }
}
