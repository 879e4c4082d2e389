// Stand-in for the host platform: the control strategy of an assistant data group (stored on the
// group) and its control view (the business unit view, "15").
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssistantDataServiceHelper {

    public static String getAssistantDataCtrlstrategy(Long groupId) {
        DynamicObject group = QueryServiceHelper.queryOne("bos_assistantdatagroup", "ctrlstrategy", new QFilter[] { new QFilter("id", "=", groupId) });
        return group == null ? "" : group.getString("ctrlstrategy");
    }

    public static String getAssistantDataCtrlView(Long groupId) {
        return "15";
    }
}
