/*
 * Runs a one-off upgrade step that, inside its own new transaction, calls
 * PermissionUpgradeServiceImpl to add permission items for the ai_event and ai_eventclass entities
 * under the iepAppId application. Each call is keyed on the view permission id. Any exception
 * marks the whole transaction for rollback, so neither entity keeps a partial result from this
 * run. The failure is returned in the UpgradeResult with the stack trace appended.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class AiPermissionUpgradeService implements IUpgradeService {

    /**
     * 查看权限
     */
    private static final String viewPer = "47150e89000000ac";

    /**
     * 智能引擎
     */
    private static final String iepAppId = "3815fd11000209ac";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // TX.requiresNew opens a transaction separate from any caller's, and try-with-resources
        // closes the handle when the block exits. Only the markRollback call in the catch decides
        // that the work is undone.
        try (TXHandle han = TX.requiresNew()) {
            try {
                PermissionUpgradeServiceImpl perService = new PermissionUpgradeServiceImpl();
                addAiEventPerToIep(perService);

            } catch (Exception exc) {
                han.markRollback();
                result.setSuccess(false);
                result.setErrorInfo("AcctMapTypeMultiAcctTabUpdateFailed" + ExceptionUtils.getExceptionStackTraceMessage(exc));
            }
        }
        return result;
    }

    /**
     * 增加智能引擎权限
     */
    private void addAiEventPerToIep(PermissionUpgradeServiceImpl perService) {
        // ai_event：事件

        String newEntity = "ai_event";

        List<String> newPers = new ArrayList<>();
        // ai_event receives only the view item, while ai_eventclass below receives the view item
        // plus eleven more ids.
        newPers.add(viewPer);
        //添加智能引擎权限
        perService.addPermItemsByExistPermItem(viewPer, newEntity, "ai", newEntity, iepAppId, newPers);

        // 事件分类
        newEntity = "ai_eventclass";

        List<String> classNewPers = new ArrayList<>();
        classNewPers.add(viewPer);
        classNewPers.add("47156aff000000ac");
        classNewPers.add("4715a0df000000ac");
        classNewPers.add("4715e1f1000000ac");
        classNewPers.add("47160c2b000000ac");
        classNewPers.add("47162f66000000ac");
        classNewPers.add("47165e8e000000ac");
        classNewPers.add("4730fc5d000000ac");
        classNewPers.add("4730fc9f000003ae");
        classNewPers.add("4730fc9f000004ae");
        classNewPers.add("804f6478000000ac");
        classNewPers.add("80513207000000ac");

        // 事件分类权限
        perService.addPermItemsByExistPermItem(viewPer, newEntity, "ai", newEntity, iepAppId, classNewPers);
    }
}
