/*
 * Adds permission items for four base-data mapping entities inside one new transaction, which is
 * marked for rollback if any call throws. For each entity, addPermItemsByExistPermItem is called
 * twice with the view permission id and the same two new item ids. The first call passes iepAppId
 * as the third argument and the second passes "ai". Both calls pass iepAppId as the fifth
 * argument. A failure is returned in the UpgradeResult with its stack trace.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class BaseDataPermissionUpgradeService implements IUpgradeService {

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
        try (TXHandle han = TX.requiresNew()) {
            try {
                PermissionUpgradeServiceImpl perService = new PermissionUpgradeServiceImpl();
                addBaseDataPer(perService);

            } catch (Exception exc) {
                han.markRollback();
                result.setSuccess(false);
                result.setErrorInfo("AcctMapTypeMultiAcctTabUpdateFailed" + ExceptionUtils.getExceptionStackTraceMessage(exc));
            }
        }
        return result;
    }

    /**
     * 智能引擎权限
     */
    private void addBaseDataPer(PermissionUpgradeServiceImpl perService) {
        List<String> entityLists = new ArrayList<>();
        entityLists.add("ai_asstdimmaptype");
        entityLists.add("ai_accountmaptype");
        entityLists.add("ai_basedatamapping");
        entityLists.add("ai_vchchangefield");

        // One list instance is shared by all eight calls made in the loop below.
        List<String> newPers = new ArrayList<>();

        newPers.add("4730fc9f000003ae");
        newPers.add("4730fc9f000004ae");

        for (String entityId : entityLists) {
            perService.addPermItemsByExistPermItem(viewPer, entityId, iepAppId, entityId, iepAppId, newPers);
            perService.addPermItemsByExistPermItem(viewPer, entityId, "ai", entityId, iepAppId, newPers);
        }

    }
}
