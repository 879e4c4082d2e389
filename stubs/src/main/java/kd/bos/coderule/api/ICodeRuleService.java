// Stand-in for the host platform: the numbering service.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId);

    String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count);

    void recycleNumber(String entity, DynamicObject data, String orgId, String number);
}
